package com.ixterio.privatedatamanager

import android.app.Application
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

        startAsXposedDoes(app)

        assertEquals("new", File(app.dataDir, "files/a.txt").readText())
        assertFalse(File(app.dataDir, "replace_backup").exists())
        assertEquals(listOf("/old"), PrivateDataManager.listBackupDir(app).map { it.relativePath })
    }
}
