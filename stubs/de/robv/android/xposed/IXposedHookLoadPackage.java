// Stand-in for the Xposed framework's IXposedHookLoadPackage (de.robv.android.xposed:api): the
// framework calls each module entry that implements it when an app's package is loaded.
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
