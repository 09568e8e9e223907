package com.ixterio.privatedatamanager

import android.app.Application
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun write(path: String, bytes: ByteArray) =
        File(app.dataDir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    @Test
    fun listingsPutFoldersFirstThenNamesAndHideTheMetaFile() {
        write("files/b.txt", byteArrayOf(1))
        write("files/A.txt", byteArrayOf(1, 2))
        write("files/zdir/x", byteArrayOf())
        write("replace_source/files/r.txt", byteArrayOf())
        write("manager_backup/s1/.manager_meta", byteArrayOf())
        write("manager_backup/s1/files/k", byteArrayOf())

        val data = PrivateDataManager.listDataDir(app, "/files")
        assertEquals(listOf("zdir", "A.txt", "b.txt"), data.map { it.name })
        assertEquals("/files/A.txt", data[1].relativePath)
        assertEquals(2L, data[1].length)
        assertEquals(listOf("zdir"), PrivateDataManager.listDataDir(app, "/files", limit = 1).map { it.name })
        assertEquals(listOf("/files/r.txt"), PrivateDataManager.listReplaceDir(app, "files").map { it.relativePath })
        assertEquals(listOf("files"), PrivateDataManager.listBackupDir(app, "/s1").map { it.name })
        assertEquals(emptyList<Any>(), PrivateDataManager.listDataDir(app, "/nothing"))
        assertThrows(SecurityException::class.java) { PrivateDataManager.listDataDir(app, "/files/../..") }
    }

    @Test
    fun parentAndDisplayPaths() {
        assertEquals("/a/b", PrivateDataManager.getParentRelativePath("/a/b/c"))
        assertEquals("/", PrivateDataManager.getParentRelativePath("a"))
        assertEquals("/", PrivateDataManager.getParentRelativePath(""))
        val root = app.dataDir.path
        assertEquals(root, PrivateDataManager.getDataDirForDisplay(app))
        assertEquals("$root/replace_source", PrivateDataManager.getReplaceRootForDisplay(app))
        assertEquals("$root/manager_backup", PrivateDataManager.getBackupRootForDisplay(app))
        val canonical = app.dataDir.canonicalPath
        assertEquals("$canonical/replace_source/files/a", PrivateDataManager.getSourcePathForDisplay(app, "files/a"))
        assertEquals("$canonical/files/a", PrivateDataManager.getDestPathForDisplay(app, "files/a"))
    }

    @Test
    fun propertiesCountSizeChildrenAndPermissionsAndStopAtTheScanLimit() {
        write("files/d/a", ByteArray(3))
        write("files/d/sub/b", ByteArray(4))
        File(app.dataDir, "files/d/sub/b").setExecutable(false, false)

        val dir = PrivateDataManager.getFileProperties(app, "/files/d")
        assertEquals(7L, dir.size)
        assertEquals(2, dir.childCount)
        assertEquals(3, dir.scannedEntryCount)
        assertNull(dir.error)

        val file = PrivateDataManager.getFileProperties(app, "/files/d/sub/b")
        assertTrue(file.isFile)
        assertEquals(4L, file.size)
        assertTrue(file.permissionText, file.permissionText.startsWith("rw-"))

        val limited = PrivateDataManager.getFileProperties(app, "/files/d", maxEntries = 1)
        assertEquals("scan limit reached: 1 entries", limited.error)

        val missing = PrivateDataManager.getFileProperties(app, "/files/none", rootType = "backup")
        assertFalse(missing.exists)
        assertEquals("file not found", missing.error)
    }

    @Test
    fun previewShowsTextAndRefusesWhatItCannotShow() {
        write("files/t.txt", "héllo\n".toByteArray())
        write("files/bin", byteArrayOf(65, 0, 66))
        write("files/big.txt", ByteArray(11) { 'a'.code.toByte() })

        val text = PrivateDataManager.previewTextFile(app, "/files/t.txt")
        assertTrue(text.success)
        assertEquals("héllo\n", text.text)
        assertEquals("file is binary", PrivateDataManager.previewTextFile(app, "/files/bin").message)
        assertEquals(
            "file too large: 11B / limit 10",
            PrivateDataManager.previewTextFile(app, "/files/big.txt", maxBytes = 10).message
        )
        assertEquals("not a file", PrivateDataManager.previewTextFile(app, "/files").message)
        assertEquals("file not found", PrivateDataManager.previewTextFile(app, "/t.txt", rootType = "replace").message)
    }

    @Test
    fun comparatorsPutDirectoriesFirstThenNamesIgnoringCase() {
        val dir = File(app.dataDir, "sort").apply { mkdirs() }
        val files = listOf("b", "A", "c").map { File(dir, it).apply { writeText("") } }
        val folder = File(dir, "z").apply { mkdirs() }

        val sorted = (files + folder).sortedWith(NameLowerComparator(DirectoryFirstComparator()))

        assertEquals(listOf("z", "A", "b", "c"), sorted.map { it.name })
    }

    @Test
    fun debugExternalStateProbesTheExternalReplaceRoot() {
        val state = PrivateDataManager.debugExternalState(app)

        assertTrue(state, state.contains("package=${app.packageName}"))
        assertTrue(state, state.contains("probe exists=true"))
        assertTrue(state, state.contains("replaceRoot list=.probe"))
    }
}
