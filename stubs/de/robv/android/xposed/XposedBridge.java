// Stand-in for the Xposed framework's XposedBridge (de.robv.android.xposed:api), which no registry
// here serves and whose host framework can't be had: the log goes to standard output, and the after
// hooks that XposedHelpers kept are run when the code that plays the framework asks for them.
package de.robv.android.xposed;

import java.lang.reflect.Member;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class XposedBridge {
    static final Map<Member, List<XC_MethodHook>> hooks = new HashMap<>();

    private XposedBridge() {
    }

    public static void log(String text) {
        System.out.println(text);
    }

    /** The framework's part after the hooked method returned: runs each callback kept for it. */
    public static void runAfterHooks(Member hookedMethod, Object thisObject) throws Throwable {
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.thisObject = thisObject;
        for (XC_MethodHook callback : hooks.getOrDefault(hookedMethod, List.of())) {
            callback.afterHookedMethod(param);
        }
    }
}
