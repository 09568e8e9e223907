// Stand-in for the Xposed framework's XC_MethodHook (de.robv.android.xposed:api): the callback that
// XposedBridge runs after a hooked method.
package de.robv.android.xposed;

public abstract class XC_MethodHook {
    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    public static final class MethodHookParam {
        public Object thisObject;
    }
}
