// Stand-in for the Xposed framework's XposedBridge (de.robv.android.xposed:api), which no registry
// here serves and whose host framework can't be had: the log goes to standard output.
package de.robv.android.xposed;

public final class XposedBridge {
    private XposedBridge() {
    }

    public static void log(String text) {
        System.out.println(text);
    }
}
