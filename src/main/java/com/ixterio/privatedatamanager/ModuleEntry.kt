package com.ixterio.privatedatamanager

import android.app.Application
import android.content.Context
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedHelpers
import de.robv.android.xposed.callbacks.XC_LoadPackage

// The module's entry, loaded by the Xposed framework by the name in assets/xposed_init: once the
// app's Application is attached, it migrates the manager's folders and applies the saved rules.
class ModuleEntry : IXposedHookLoadPackage {
    override fun handleLoadPackage(lpparam: XC_LoadPackage.LoadPackageParam) {
        XposedHelpers.findAndHookMethod(
            Application::class.java,
            "attach",
            Context::class.java,
            object : XC_MethodHook() {
                override fun afterHookedMethod(param: MethodHookParam) {
                    val app = param.thisObject as Application

                    PrivateDataManager.runMigrations(app)
                    PrivateDataManager.applySaved(app)
                }
            }
        )
    }
}
