// Stand-in for the Xposed framework's XC_LoadPackage (de.robv.android.xposed:api): only what the
// framework hands to handleLoadPackage.
package de.robv.android.xposed.callbacks;

public abstract class XC_LoadPackage {
    public static final class LoadPackageParam {
        public String packageName;
    }
}
