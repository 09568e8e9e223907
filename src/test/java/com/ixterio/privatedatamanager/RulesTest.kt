package com.ixterio.privatedatamanager

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun write(path: String, text: String) =
        File(app.dataDir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    @Test
    fun rulesAreNormalisedSavedAndRemoved() {
        assertTrue(PrivateDataManager.addPath(app, " \\files\\a.txt "))
        assertFalse(PrivateDataManager.addPath(app, "/files/a.txt"))
        PrivateDataManager.savePaths(app, listOf("b", "/files/a.txt", "x/../y"))
        assertEquals(listOf("/b", "/files/a.txt"), PrivateDataManager.loadPaths(app))
        assertTrue(PrivateDataManager.removePath(app, "b"))
        assertEquals(listOf("/files/a.txt"), PrivateDataManager.loadPaths(app))
        PrivateDataManager.clearPaths(app)
        assertEquals(emptyList<String>(), PrivateDataManager.loadPaths(app))

        PrivateDataManager.saveLastPath(app, "\\files\\x")
        assertEquals("/files/x", PrivateDataManager.loadLastPath(app))
    }

    @Test
    fun badPathsAreRefused() {
        listOf("", "   ", "..", "files/../../etc", "files/./a", "files//a").forEach {
            assertFalse(it, PrivateDataManager.addPath(app, it))
        }
        assertThrows(SecurityException::class.java) { PrivateDataManager.saveLastPath(app, "../x") }
        assertThrows(SecurityException::class.java) { PrivateDataManager.applyOne(app, "/replace_source/a") }
        assertThrows(SecurityException::class.java) { PrivateDataManager.applyOne(app, "/manager_backup") }
    }

    @Test
    fun applySavedReplacesFilesAndFoldersAfterBackingUpAndSkipsMissingSources() {
        write("files/a.txt", "old")
        write("files/cfg/old.txt", "gone")
        write("replace_source/files/a.txt", "new")
        write("replace_source/files/cfg/n.txt", "n")
        PrivateDataManager.savePaths(app, listOf("/files/a.txt", "/files/cfg", "/files/missing"))

        val results = PrivateDataManager.applySaved(app).associateBy { it.relativePath }

        assertEquals("file replaced", results.getValue("/files/a.txt").message)
        assertEquals("directory replaced", results.getValue("/files/cfg").message)
        assertTrue(results.getValue("/files/missing").skipped)
        assertEquals("new", File(app.dataDir, "files/a.txt").readText())
        assertEquals(listOf("n.txt"), File(app.dataDir, "files/cfg").list()!!.toList())

        val sessions = PrivateDataManager.listBackupDir(app)
        assertEquals(2, sessions.size)
        val backedUp = sessions.flatMap { s ->
            assertEquals(PrivateDataManager.BackupReason.REPLACE, PrivateDataManager.getBackupReason(app, s.relativePath))
            File(s.absolutePath).walk().filter { it.isFile && it.name != ".manager_meta" }.map { it.readText() }.toList()
        }
        assertEquals(setOf("old", "gone"), backedUp.toSet())
    }
}
