// Stand-in for the Xposed framework's XposedHelpers (de.robv.android.xposed:api): resolves the hooked
// method by reflection, as the framework does, and keeps the callback in XposedBridge.
package de.robv.android.xposed;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;

public final class XposedHelpers {
    private XposedHelpers() {
    }

    public static void findAndHookMethod(Class<?> clazz, String methodName, Object... parameterTypesAndCallback) {
        int last = parameterTypesAndCallback.length - 1;
        if (last < 0 || !(parameterTypesAndCallback[last] instanceof XC_MethodHook)) {
            throw new IllegalArgumentException("no callback defined");
        }
        Class<?>[] types = Arrays.copyOf(parameterTypesAndCallback, last, Class[].class);
        Method method;
        try {
            method = clazz.getDeclaredMethod(methodName, types);
        } catch (NoSuchMethodException e) {
            throw new NoSuchMethodError(clazz.getName() + "#" + methodName + Arrays.toString(types));
        }
        XposedBridge.hooks.computeIfAbsent(method, m -> new ArrayList<>())
                .add((XC_MethodHook) parameterTypesAndCallback[last]);
    }
}
