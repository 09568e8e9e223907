package com.ixterio.privatedatamanager

import android.app.Application
import android.content.Context
import de.robv.android.xposed.IXposedHookLoadPackage
import de.robv.android.xposed.XposedBridge
import de.robv.android.xposed.callbacks.XC_LoadPackage
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleEntryTest {
    @Test
    fun startFromXposedInitMigratesAndAppliesSavedRules() {
        val app: Application = RuntimeEnvironment.getApplication()
        File(app.dataDir, "replace_backup/old").mkdirs()
        File(app.dataDir, "replace_source/files").mkdirs()
        File(app.dataDir, "replace_source/files/a.txt").writeText("new")
        PrivateDataManager.addPath(app, "/files/a.txt")

        val entryName = File("src/main/assets/xposed_init").readText().trim()
        val entry = Class.forName(entryName).getDeclaredConstructor().newInstance() as IXposedHookLoadPackage
        entry.handleLoadPackage(XC_LoadPackage.LoadPackageParam().apply { packageName = app.packageName })
        val attach = Application::class.java.getDeclaredMethod("attach", Context::class.java)
        XposedBridge.runAfterHooks(attach, app, app)

        assertEquals("new", File(app.dataDir, "files/a.txt").readText())
        assertFalse(File(app.dataDir, "replace_backup").exists())
        assertEquals(listOf("/old"), PrivateDataManager.listBackupDir(app).map { it.relativePath })
    }
}
