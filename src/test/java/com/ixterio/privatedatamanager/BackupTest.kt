package com.ixterio.privatedatamanager

import android.app.Application
import com.ixterio.privatedatamanager.PrivateDataManager.BackupReason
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
class BackupTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun write(path: String, text: String) =
        File(app.dataDir, path).apply { parentFile!!.mkdirs(); writeText(text) }

    private fun sessions() = PrivateDataManager.listBackupDir(app).map { it.relativePath }

    @Test
    fun deleteDataEntrySafelyBacksUpFirstAndRestoreMergePutsItBack() {
        write("files/cfg/a.txt", "a")

        val deleted = PrivateDataManager.deleteDataEntrySafely(app, "/files/cfg")

        assertEquals("moved to manager backup", deleted.message)
        assertFalse(File(app.dataDir, "files/cfg").exists())
        val session = sessions().single()
        assertEquals(BackupReason.DELETE, PrivateDataManager.getBackupReason(app, session))

        val restored = PrivateDataManager.restoreBackupMerge(app, "$session/files/cfg")

        assertEquals("/files/cfg", restored.relativePath)
        assertEquals("a", File(app.dataDir, "files/cfg/a.txt").readText())
    }

    @Test
    fun protectedAndManagerEntriesAreNotDeleted() {
        write("files/a.txt", "a")
        listOf("/files", "/shared_prefs", "/cache").forEach {
            assertEquals("protected directory cannot be deleted", PrivateDataManager.deleteDataEntrySafely(app, it).message)
        }
        assertThrows(SecurityException::class.java) { PrivateDataManager.deleteDataEntrySafely(app, "/manager_backup/x") }
        assertThrows(SecurityException::class.java) { PrivateDataManager.restoreBackupMerge(app, "/s/replace_source/a") }
        assertEquals("data entry not found", PrivateDataManager.deleteDataEntrySafely(app, "/files/none").message)
        assertTrue(File(app.dataDir, "files/a.txt").exists())
        assertEquals(emptyList<String>(), sessions())
    }

    @Test
    fun backupSessionsAreRestoredRenamedAndDeleted() {
        write("manager_backup/old/files/a.txt", "session")
        write("manager_backup/taken/.keep", "")
        assertEquals(BackupReason.LEGACY, PrivateDataManager.getBackupReason(app, "/old"))

        assertEquals("file restored", PrivateDataManager.restoreBackup(app, "/old/files/a.txt").message)
        assertEquals("session", File(app.dataDir, "files/a.txt").readText())
        assertFalse(File(app.dataDir, "old").exists())
        assertEquals("backup not found", PrivateDataManager.restoreBackup(app, "/old/none").message)

        assertEquals("invalid backup name", PrivateDataManager.renameBackupSession(app, "/old", "a/b").message)
        assertEquals("invalid backup name", PrivateDataManager.renameBackupSession(app, "/old", " .. ").message)
        assertEquals("same name already exists", PrivateDataManager.renameBackupSession(app, "/old", "taken").message)
        assertEquals(
            "only backup session folders can be renamed",
            PrivateDataManager.renameBackupSession(app, "/old/files", "x").message
        )
        assertEquals("/kept", PrivateDataManager.renameBackupSession(app, "/old", " kept ").relativePath)
        assertEquals(listOf("/kept", "/taken"), sessions())

        assertEquals("backup deleted", PrivateDataManager.deleteBackupEntry(app, "/kept/files").message)
        assertEquals(emptyList<Any>(), PrivateDataManager.listBackupDir(app, "/kept"))
        assertEquals("backup not found", PrivateDataManager.deleteBackupEntry(app, "/kept/files").message)
    }

    @Test
    fun deleteReplaceEntryRemovesOnlyTheReplacementSource() {
        write("replace_source/files/cfg/a.txt", "new")
        write("files/cfg/a.txt", "data")

        assertEquals("replace source deleted", PrivateDataManager.deleteReplaceEntry(app, "/files/cfg").message)
        assertFalse(File(app.dataDir, "replace_source/files/cfg").exists())
        assertTrue(File(app.dataDir, "files/cfg/a.txt").exists())
        assertEquals("Replace source not found", PrivateDataManager.deleteReplaceEntry(app, "/files/cfg").message)
        assertThrows(SecurityException::class.java) { PrivateDataManager.deleteReplaceEntry(app, "/files/../..") }
    }

    @Test
    fun migrationMovesTheLegacyRootOnceAndRenamesClashes() {
        write("manager_backup/s1/a", "current")
        write("replace_backup/s1/a", "legacy")
        write("replace_backup/s2/b", "legacy")

        PrivateDataManager.runMigrations(app)

        assertEquals(listOf("/s1", "/s1_migrated_1", "/s2"), sessions())
        assertEquals("legacy", File(app.dataDir, "manager_backup/s1_migrated_1/a").readText())
        assertFalse(File(app.dataDir, "replace_backup").exists())

        write("replace_backup/s3/c", "later")
        PrivateDataManager.runMigrations(app)
        assertTrue(File(app.dataDir, "replace_backup/s3/c").exists())
    }
}
