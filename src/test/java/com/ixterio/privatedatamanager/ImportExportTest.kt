package com.ixterio.privatedatamanager

import android.app.Application
import android.net.Uri
import java.io.File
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
}
