package com.ixterio.privatedatamanager

import android.app.Application
import android.content.Context
import android.net.Uri
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start, as the Xposed framework does it, on Robolectric's Application:
//     mvn -B test -Dtest=StartExample
// Not part of the default test run.
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val app: Application = RuntimeEnvironment.getApplication()

        // What a user left before this start: a legacy backup, and one imported replacement rule.
        File(app.dataDir, "replace_backup/2024-05-01-10-00-00/files").mkdirs()
        File(app.dataDir, "replace_backup/2024-05-01-10-00-00/files/settings.json").writeText("{\"v\":1}")
        File(app.dataDir, "files").mkdirs()
        File(app.dataDir, "files/settings.json").writeText("{\"v\":2}")
        val picked = File(app.cacheDir, "picked.json").apply { writeText("{\"v\":3}") }
        PrivateDataManager.importFileFromUri(app, Uri.fromFile(picked), "/files/settings.json")

        val entryName = startAsXposedDoes(app)

        println("started $entryName in ${app.packageName}")
        println("files/settings.json now holds: ${File(app.dataDir, "files/settings.json").readText()}")
        println("legacy replace_backup/ left: ${File(app.dataDir, "replace_backup").exists()}")
        PrivateDataManager.listBackupDir(app).forEach { session ->
            println("manager_backup/${session.name} (${PrivateDataManager.getBackupReason(app, session.relativePath)})")
        }
    }
}

// The framework's part: loads the entry named in xposed_init, then runs the after-hook of attach.
fun startAsXposedDoes(app: Application): String {
    val entryName = File("src/main/assets/xposed_init").readText().trim()
    val entry = Class.forName(entryName).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
    entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply { packageName = app.packageName })
    val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
    XposedBridge.runAfterHooks(attach, app)
    return entryName
}
