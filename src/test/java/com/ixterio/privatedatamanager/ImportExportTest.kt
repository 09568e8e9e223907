package com.ixterio.privatedatamanager

import android.app.Application
import android.net.Uri
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImportExportTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun importFileFromUriStoresTheSourceSavesTheRuleAndAppliesIt() {
        File(app.dataDir, "files").mkdirs()
        File(app.dataDir, "files/a.txt").writeText("old")
        val picked = tmp.newFile("picked.txt").apply { writeText("new") }

        val result = PrivateDataManager.importFileFromUri(app, Uri.fromFile(picked), "/files/a.txt", applyNow = true)

        assertEquals("file replaced", result.message)
        assertEquals("new", File(app.dataDir, "replace_source/files/a.txt").readText())
        assertEquals("new", File(app.dataDir, "files/a.txt").readText())
        assertEquals(listOf("/files/a.txt"), PrivateDataManager.loadPaths(app))
        assertEquals("/files/a.txt", PrivateDataManager.loadLastPath(app))
    }

    @Test
    fun importDirectoryFromTreeUriCopiesTheTreeAndSavesTheRule() {
        val tree = tmp.newFolder("picked")
        File(tree, "sub").mkdirs()
        File(tree, "a.txt").writeText("alpha")
        File(tree, "sub/b.txt").writeText("beta")

        val result = PrivateDataManager.importDirectoryFromTreeUri(app, Uri.fromFile(tree), "files/cfg")

        assertTrue(result.message, result.success)
        val dest = File(app.dataDir, "replace_source/files/cfg")
        assertEquals("alpha", File(dest, "a.txt").readText())
        assertEquals("beta", File(dest, "sub/b.txt").readText())
        assertEquals(listOf("/files/cfg"), PrivateDataManager.loadPaths(app))
    }

    @Test
    fun exportToTreeUriCopiesFileAndFolderAndSkipsAnExistingName() {
        File(app.dataDir, "files/deep").mkdirs()
        File(app.dataDir, "files/top.txt").writeText("top")
        File(app.dataDir, "files/deep/inner.bin").writeBytes(byteArrayOf(0, 1, 2))
        val tree = Uri.fromFile(tmp.newFolder("out"))

        val file = PrivateDataManager.exportToTreeUri(app, "/files/top.txt", tree)
        val dir = PrivateDataManager.exportToTreeUri(app, "/files", tree)
        val again = PrivateDataManager.exportToTreeUri(app, "/files/top.txt", tree)

        assertTrue(file.message, file.success)
        assertTrue(dir.message, dir.success)
        assertEquals("top", File(tmp.root, "out/top.txt").readText())
        assertEquals("top", File(tmp.root, "out/files/top.txt").readText())
        assertArrayEquals(byteArrayOf(0, 1, 2), File(tmp.root, "out/files/deep/inner.bin").readBytes())
        assertTrue(again.skipped)
        assertEquals("export destination already exists: top.txt", again.message)
    }
}
