package com.ixterio.privatedatamanager

import android.content.Context
import android.net.Uri
import android.system.Os
import android.system.OsConstants
import de.robv.android.xposed.XposedBridge
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.Locale

object PrivateDataManager {
    private const val TAG = "PrivateDataManager:"
    private const val PREF_NAME = "data_manager"
    private const val KEY_REPLACE_PATHS = "replace_paths"
    private const val KEY_LAST_PATH = "last_replace_path"
    private const val KEY_MIGRATION_VERSION = "migration_version"

    private const val CURRENT_MIGRATION_VERSION = 1

    private const val REPLACE_ROOT_NAME = "replace_source"

    private const val BACKUP_ROOT_NAME = "manager_backup"

    private const val LEGACY_BACKUP_ROOT_NAME = "replace_backup"

    private const val MIGRATION_PREF_NAME = "data_manager_migrations"

    data class ApplyResult(
        val relativePath: String,
        val success: Boolean,
        val skipped: Boolean,
        val message: String,
        val sourcePath: String? = null,
        val destPath: String? = null
    )

    enum class BackupReason {
        REPLACE,
        DELETE,
        LEGACY
    }

    data class FileEntry(
        val name: String,
        val relativePath: String,
        val absolutePath: String,
        val isDirectory: Boolean,
        val length: Long,
        val lastModified: Long,
        val canRead: Boolean,
        val canWrite: Boolean
    )

    data class FileProperties(
        val name: String,
        val relativePath: String,
        val absolutePath: String,

        val isDirectory: Boolean,
        val isFile: Boolean,
        val exists: Boolean,

        val size: Long,
        val childCount: Int,
        val scannedEntryCount: Int,

        val lastModified: Long,

        val canRead: Boolean,
        val canWrite: Boolean,
        val canExecute: Boolean,

        val uid: Int?,
        val gid: Int?,
        val mode: Int?,
        val permissionText: String,

        val error: String? = null
    )

    private data class DirectoryInfo(
        val size: Long,
        val childCount: Int,
        val scannedEntryCount: Int,
        val limitReached: Boolean
    )

    data class TextPreviewResult(
        val relativePath: String,
        val success: Boolean,
        val message: String,
        val text: String = "",
        val size: Long = 0L
    )


    fun applySaved(context: Context, createBackup: Boolean = true): List<ApplyResult> {
        val paths = loadPaths(context)

        return paths.map { path ->
            runCatching {
                applyOne(context, path, createBackup)
            }.getOrElse { t ->
                log("applySaved failed path=$path err=$t")
                ApplyResult(
                    relativePath = path,
                    success = false,
                    skipped = false,
                    message = "failed: ${t.message ?: t.javaClass.name}"
                )
            }
        }
    }

    fun applyOne(
        context: Context,
        relativePath: String,
        createBackup: Boolean = true
    ): ApplyResult {
        val clean = normalizeRelativePath(relativePath)

        ensureNotManagerPath(context, clean)

        val source = resolveSource(context, clean)
        val dest = resolveDest(context, clean)

        if (!source.exists()) {
            val msg = "source not found"
            log("$msg path=${source.path}")

            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = msg,
                sourcePath = source.path,
                destPath = dest.path
            )
        }

        if (!source.canRead()) {
            val msg = "source not readable"
            log("$msg path=${source.path}")

            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = msg,
                sourcePath = source.path,
                destPath = dest.path
            )
        }

        return when {
            source.isDirectory -> {
                if (createBackup) {
                    backupDestToNewSession(context, clean, dest, BackupReason.REPLACE)
                }

                replaceDirectory(source, dest)

                val msg = "directory replaced"
                log("$msg path=$clean")

                ApplyResult(
                    relativePath = clean,
                    success = true,
                    skipped = false,
                    message = msg,
                    sourcePath = source.path,
                    destPath = dest.path
                )
            }

            source.isFile -> {
                if (createBackup) {
                    backupDestToNewSession(context, clean, dest, BackupReason.REPLACE)
                }

                replaceFile(source, dest)

                val msg = "file replaced"
                log("$msg path=$clean")

                ApplyResult(
                    relativePath = clean,
                    success = true,
                    skipped = false,
                    message = msg,
                    sourcePath = source.path,
                    destPath = dest.path
                )
            }

            else -> {
                val msg = "source is not file or directory"
                log("$msg path=${source.path}")

                ApplyResult(
                    relativePath = clean,
                    success = false,
                    skipped = true,
                    message = msg,
                    sourcePath = source.path,
                    destPath = dest.path
                )
            }
        }
    }

    fun addPath(context: Context, relativePath: String): Boolean {
        val clean = normalizeRelativePathOrNull(relativePath) ?: return false
        val set = loadPaths(context).toMutableSet()

        val changed = set.add(clean)

        if (changed) {
            prefs(context)
                .edit()
                .putStringSet(KEY_REPLACE_PATHS, set)
                .commit()

            log("path added: $clean")
        }

        return changed
    }

    fun importFileFromUri(
        context: Context,
        sourceUri: Uri,
        relativePath: String,
        saveRule: Boolean = true,
        applyNow: Boolean = false
    ): ApplyResult {
        val clean = normalizeRelativePath(relativePath)

        ensureNotManagerPath(context, clean)

        val dest = resolveSource(context, clean)

        val parent = dest.parentFile
            ?: error("import dest parent is null: ${dest.path}")

        if (!parent.exists() && !parent.mkdirs()) {
            error(parent.path)
        }

        val tmp = File(parent, "${dest.name}.tmp_import")

        if (tmp.exists()) {
            if (tmp.isDirectory) {
                tmp.deleteRecursively()
            } else {
                tmp.delete()
            }
        }

        context.contentResolver.openInputStream(sourceUri).use { input ->
            if (input == null) {
                throw java.io.FileNotFoundException("cannot open uri: $sourceUri")
            }

            FileOutputStream(tmp).use { output ->
                input.copyTo(output)
            }
        }

        if (dest.exists()) {
            if (dest.isDirectory) {
                dest.deleteRecursively()
            } else {
                dest.delete()
            }
        }

        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }

        if (saveRule) {
            addPath(context, clean)
        }

        saveLastPath(context, clean)

        return if (applyNow) {
            applyOne(
                context = context,
                relativePath = clean
            )
        } else {
            ApplyResult(
                relativePath = clean,
                success = true,
                skipped = false,
                message = "imported",
                sourcePath = sourceUri.toString(),
                destPath = dest.path
            )
        }
    }

    fun removePath(context: Context, relativePath: String): Boolean {
        val clean = normalizeRelativePathOrNull(relativePath) ?: return false
        val set = loadPaths(context).toMutableSet()

        val changed = set.remove(clean)

        if (changed) {
            prefs(context)
                .edit()
                .putStringSet(KEY_REPLACE_PATHS, set)
                .commit()

            log("path deleted: $clean")
        }

        return changed
    }

    fun clearPaths(context: Context) {
        prefs(context)
            .edit()
            .remove(KEY_REPLACE_PATHS)
            .commit()

        log("paths cleared")
    }

    fun loadPaths(context: Context): List<String> {
        return prefs(context)
            .getStringSet(KEY_REPLACE_PATHS, emptySet())
            .orEmpty()
            .mapNotNull { normalizeRelativePathOrNull(it) }
            .distinct()
            .sorted()
    }

    fun savePaths(context: Context, paths: Collection<String>) {
        val normalized = paths
            .mapNotNull { normalizeRelativePathOrNull(it) }
            .toCollection(LinkedHashSet())

        prefs(context)
            .edit()
            .putStringSet(KEY_REPLACE_PATHS, normalized)
            .commit()

        log("paths saved count=${normalized.size}")
    }

    fun saveLastPath(context: Context, relativePath: String) {
        prefs(context)
            .edit()
            .putString(KEY_LAST_PATH, normalizeRelativePath(relativePath))
            .commit()
    }

    fun loadLastPath(context: Context): String {
        return prefs(context).getString(KEY_LAST_PATH, "").orEmpty()
    }

    fun getSourcePathForDisplay(context: Context, relativePath: String): String {
        return resolveSource(context, normalizeRelativePath(relativePath)).path
    }

    fun getDestPathForDisplay(context: Context, relativePath: String): String {
        return resolveDest(context, normalizeRelativePath(relativePath)).path
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    private fun resolveSource(context: Context, relativePath: String): File {
        val root = File(context.dataDir, REPLACE_ROOT_NAME).canonicalFile
        val child = relativePath.removePrefix("/")
        val out = File(root, child).canonicalFile

        if (out != root && !out.path.startsWith(root.path + File.separator)) {
            throw SecurityException("invalid source path: $relativePath")
        }

        return out
    }

    private fun stripBackupSessionPrefix(backupRelativePath: String): String {
        val clean = normalizeRelativePath(backupRelativePath)
        val parts = clean.removePrefix("/").split('/')

        if (parts.size < 2) {
            throw SecurityException("invalid backup restore path: $backupRelativePath")
        }

        return "/" + parts.drop(1).joinToString("/")
    }

    private fun resolveBackup(context: Context, relativePath: String): File {
        val root = File(context.dataDir, BACKUP_ROOT_NAME).canonicalFile
        val child = relativePath.removePrefix("/")
        val out = File(root, child).canonicalFile

        if (out != root && !out.path.startsWith(root.path + File.separator)) {
            throw SecurityException("invalid backup path: $relativePath")
        }

        return out
    }

    private fun resolveReplace(context: Context, relativePath: String): File {
        val root = File(context.dataDir, REPLACE_ROOT_NAME).canonicalFile
        val child = relativePath.removePrefix("/")
        val out = File(root, child).canonicalFile

        if (out != root && !out.path.startsWith(root.path + File.separator)) {
            throw SecurityException("invalid replace path: $relativePath")
        }

        return out
    }

    private fun resolveByRootType(
        context: Context,
        relativePath: String,
        rootType: String
    ): File {
        val clean = normalizeRelativePath(relativePath)

        return when (rootType) {
            "data" -> resolveDest(context, clean)
            "replace" -> resolveSource(context, clean)
            "backup" -> resolveBackup(context, clean)
            else -> resolveDest(context, clean)
        }
    }

    fun getReplaceRootForDisplay(context: Context): String {
        return File(context.dataDir, REPLACE_ROOT_NAME).path
    }

    fun getBackupRootForDisplay(context: Context): String {
        return File(context.dataDir, BACKUP_ROOT_NAME).path
    }

    fun getBackupReason(context: Context, backupSessionPath: String): BackupReason {
        val session = resolveBackup(context, backupSessionPath)
        val meta = File(session, ".manager_meta")

        if (!meta.isFile) {
            return BackupReason.LEGACY
        }

        return runCatching {
            val json = org.json.JSONObject(meta.readText())

            when (json.optString("reason")) {
                "replace" -> BackupReason.REPLACE
                "delete" -> BackupReason.DELETE
                else -> BackupReason.LEGACY
            }
        }.getOrDefault(BackupReason.LEGACY)
    }

    fun getDataDirForDisplay(context: Context): String {
        return context.dataDir.path
    }

    fun listDataDir(
        context: Context,
        relativeDir: String = "/",
        limit: Int = 200
    ): List<FileEntry> {
        val root = context.dataDir.canonicalFile
        val dir = resolveDestDirForList(context, relativeDir)

        return listDirInternal(root, dir, limit)
    }

    fun listReplaceDir(
        context: Context,
        relativeDir: String = "/",
        limit: Int = 200
    ): List<FileEntry> {
        val root = File(context.dataDir, REPLACE_ROOT_NAME).canonicalFile
        val dir = resolveSourceDirForList(context, relativeDir)

        return listDirInternal(root, dir, limit)
    }

    fun listBackupDir(
        context: Context,
        relativeDir: String = "/",
        limit: Int = 200
    ): List<FileEntry> {
        val root = File(context.dataDir, BACKUP_ROOT_NAME).canonicalFile
        val dir = resolveBackupDirForList(context, relativeDir)

        return listDirInternal(root, dir, limit)
    }

    private fun resolveBackupDirForList(context: Context, relativeDir: String): File {
        val root = File(context.dataDir, BACKUP_ROOT_NAME).canonicalFile
        val clean = normalizeViewerDirPath(relativeDir)

        val out = if (clean == "/") {
            root
        } else {
            File(root, clean.removePrefix("/")).canonicalFile
        }

        if (out != root && !out.path.startsWith(root.path + File.separator)) {
            throw SecurityException("invalid list backup dir: $relativeDir")
        }

        return out
    }

    private fun newBackupSessionDir(context: Context, reason: BackupReason): File {
        val root = File(context.dataDir, BACKUP_ROOT_NAME)

        if (!root.exists() && !root.mkdirs()) {
            error("backup root mkdir failed: ${root.path}")
        }

        val timestamp = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(Date())

        var dir = File(root, timestamp)
        var index = 1

        while (dir.exists()) {
            dir = File(root, "${timestamp}_${index}")
            index++
        }

        if (!dir.mkdirs()) {
            error("backup session mkdir failed: ${dir.path}")
        }

        return dir.canonicalFile
    }

    private fun backupDestToNewSession(
        context: Context,
        relativePath: String,
        dest: File,
        reason: BackupReason
    ): File? {
        if (!dest.exists()) {
            log("backup skipped: dest not found path=${dest.path}")
            return null
        }

        val clean = normalizeRelativePath(relativePath)
        val sessionDir = newBackupSessionDir(context, reason)

        val backup = File(
            sessionDir,
            clean.removePrefix("/")
        ).canonicalFile

        if (backup != sessionDir && !backup.path.startsWith(sessionDir.path + File.separator)) {
            throw SecurityException("invalid backup session path: $relativePath")
        }

        val parent = backup.parentFile
            ?: error("backup parent is null: ${backup.path}")

        if (!parent.exists() && !parent.mkdirs()) {
            error("backup mkdir failed: ${parent.path}")
        }

        writeBackupMetadata(sessionDir, reason)

        return when {
            dest.isDirectory -> {
                copyDirectoryStrict(dest, backup)
                log("backup session directory created path=${backup.path}")
                backup
            }

            dest.isFile -> {
                dest.inputStream().use { input ->
                    FileOutputStream(backup).use { output ->
                        input.copyTo(output)
                    }
                }

                log("backup session file created path=${backup.path}")
                backup
            }

            else -> {
                log("backup skipped: dest is not file or directory path=${dest.path}")
                null
            }
        }
    }

    private fun writeBackupMetadata(
        sessionDir: File,
        reason: BackupReason
    ) {
        val meta = File(sessionDir, ".manager_meta")

        val json = org.json.JSONObject().apply {
            put("reason", reason.name.lowercase(Locale.ROOT))
            put("createdAt", System.currentTimeMillis())
        }

        meta.writeText(json.toString())
    }

    fun restoreBackup(
        context: Context,
        relativePath: String
    ): ApplyResult {
        val clean = normalizeRelativePath(relativePath)
        val backup = resolveBackup(context, clean)
        val restoreRelativePath = stripBackupSessionPrefix(clean)

        ensureNotManagerPath(context, restoreRelativePath)

        val dest = resolveDest(context, restoreRelativePath)

        if (!backup.exists()) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "backup not found",
                sourcePath = backup.path,
                destPath = dest.path
            )
        }

        return when {
            backup.isDirectory -> {
                replaceDirectory(backup, dest)

                ApplyResult(
                    relativePath = clean,
                    success = true,
                    skipped = false,
                    message = "directory restored",
                    sourcePath = backup.path,
                    destPath = dest.path
                )
            }

            backup.isFile -> {
                replaceFile(backup, dest)

                ApplyResult(
                    relativePath = clean,
                    success = true,
                    skipped = false,
                    message = "file restored",
                    sourcePath = backup.path,
                    destPath = dest.path
                )
            }

            else -> {
                ApplyResult(
                    relativePath = clean,
                    success = false,
                    skipped = true,
                    message = "backup is not file or directory",
                    sourcePath = backup.path,
                    destPath = dest.path
                )
            }
        }
    }

    fun restoreBackupMerge(
        context: Context,
        backupRelativePath: String
    ): ApplyResult {
        val cleanBackupPath = normalizeRelativePath(backupRelativePath)
        val backup = resolveBackup(context, cleanBackupPath)

        val restoreRelativePath = stripBackupSessionPrefix(cleanBackupPath)

        ensureNotManagerPath(context, restoreRelativePath)

        val dest = resolveDest(context, restoreRelativePath)

        if (!backup.exists()) {
            return ApplyResult(
                relativePath = cleanBackupPath,
                success = false,
                skipped = true,
                message = "backup not found",
                sourcePath = backup.path,
                destPath = dest.path
            )
        }

        return when {
            backup.isDirectory -> {
                copyDirectoryMerge(backup, dest)

                ApplyResult(
                    relativePath = restoreRelativePath,
                    success = true,
                    skipped = false,
                    message = "directory restored merge",
                    sourcePath = backup.path,
                    destPath = dest.path
                )
            }

            backup.isFile -> {
                replaceFile(backup, dest)

                ApplyResult(
                    relativePath = restoreRelativePath,
                    success = true,
                    skipped = false,
                    message = "file restored",
                    sourcePath = backup.path,
                    destPath = dest.path
                )
            }

            else -> {
                ApplyResult(
                    relativePath = restoreRelativePath,
                    success = false,
                    skipped = true,
                    message = "backup is not file or directory",
                    sourcePath = backup.path,
                    destPath = dest.path
                )
            }
        }
    }

    private fun copyDirectoryMerge(sourceDir: File, destDir: File) {
        if (!sourceDir.exists()) {
            throw java.io.FileNotFoundException("source dir not found: ${sourceDir.path}")
        }

        if (!sourceDir.isDirectory) {
            throw IllegalArgumentException("source is not directory: ${sourceDir.path}")
        }

        if (destDir.exists() && !destDir.isDirectory) {
            destDir.delete()
        }

        if (!destDir.exists() && !destDir.mkdirs()) {
            error(destDir.path)
        }

        sourceDir.listFiles()
            ?.forEach { child ->
                val childDest = File(destDir, child.name)

                when {
                    child.isDirectory -> {
                        copyDirectoryMerge(child, childDest)
                    }

                    child.isFile -> {
                        val parent = childDest.parentFile
                            ?: error("dst parent is null: ${childDest.path}")

                        if (!parent.exists() && !parent.mkdirs()) {
                            error(parent.path)
                        }

                        child.inputStream().use { input ->
                            FileOutputStream(childDest).use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                }
            }
    }

    fun renameBackupSession(
        context: Context,
        backupRelativePath: String,
        newName: String
    ): ApplyResult {
        val clean = normalizeRelativePath(backupRelativePath)
        val oldDir = resolveBackup(context, clean)

        val parts = clean.trim('/').split('/')

        if (parts.size != 1) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "only backup session folders can be renamed",
                sourcePath = oldDir.path
            )
        }

        if (!oldDir.exists()) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "backup session not found",
                sourcePath = oldDir.path
            )
        }

        if (!oldDir.isDirectory) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "backup session is not directory",
                sourcePath = oldDir.path
            )
        }

        val safeName = normalizeBackupSessionName(newName)
            ?: return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "invalid backup name",
                sourcePath = oldDir.path
            )

        val backupRoot = File(context.dataDir, BACKUP_ROOT_NAME).canonicalFile
        val newDir = File(backupRoot, safeName).canonicalFile

        if (newDir.parentFile?.canonicalFile != backupRoot || newDir == backupRoot) {
            throw SecurityException("invalid backup rename target")
        }

        if (newDir.exists()) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "same name already exists",
                sourcePath = oldDir.path,
                destPath = newDir.path
            )
        }

        val ok = oldDir.renameTo(newDir)

        return ApplyResult(
            relativePath = "/$safeName",
            success = ok,
            skipped = false,
            message = if (ok) "backup renamed" else "rename failed",
            sourcePath = oldDir.path,
            destPath = newDir.path
        )
    }

    private fun normalizeBackupSessionName(raw: String?): String? {
        if (raw.isNullOrBlank()) {
            return null
        }

        val name = raw.trim()

        if (name.isBlank()) {
            return null
        }

        if (name == "." || name == "..") {
            return null
        }

        if (name.contains('/')) {
            return null
        }

        if (name.contains('\\')) {
            return null
        }

        if (name.contains('\u0000')) {
            return null
        }

        return name
    }

    fun deleteDataEntrySafely(
        context: Context,
        dataRelativePath: String
    ): ApplyResult {
        val clean = normalizeRelativePath(dataRelativePath)

        ensureNotManagerPath(context, clean)

        if (isProtectedDataDeleteRoot(clean)) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "protected directory cannot be deleted"
            )
        }

        val target = resolveDest(context, clean)

        if (!target.exists()) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "data entry not found",
                sourcePath = target.path
            )
        }

        backupDestToNewSession(
            context = context,
            relativePath = clean,
            dest = target,
            reason = BackupReason.DELETE
        )

        val ok = if (target.isDirectory) {
            target.deleteRecursively()
        } else {
            target.delete()
        }

        return ApplyResult(
            relativePath = clean,
            success = ok,
            skipped = false,
            message = if (ok) {
                "moved to manager backup"
            } else {
                "backup created, but delete failed"
            },
            sourcePath = target.path
        )
    }

    private fun isProtectedDataDeleteRoot(relativePath: String): Boolean {
        return relativePath in setOf(
            "/files",
            "/databases",
            "/shared_prefs",
            "/no_backup",
            "/cache",
            "/code_cache",
            "",
            "/$REPLACE_ROOT_NAME",
            "/$BACKUP_ROOT_NAME"
        )
    }

    fun deleteBackupEntry(
        context: Context,
        backupRelativePath: String
    ): ApplyResult {
        val clean = normalizeRelativePath(backupRelativePath)
        val target = resolveBackup(context, clean)

        if (!target.exists()) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "backup not found",
                sourcePath = target.path
            )
        }

        val ok = if (target.isDirectory) {
            target.deleteRecursively()
        } else {
            target.delete()
        }

        return ApplyResult(
            relativePath = clean,
            success = ok,
            skipped = false,
            message = if (ok) "backup deleted" else "delete failed",
            sourcePath = target.path
        )
    }

    fun deleteReplaceEntry(
        context: Context,
        replaceRelativePath: String
    ): ApplyResult {
        val clean = normalizeRelativePath(replaceRelativePath)
        val target = resolveReplace(context, clean)

        if (!target.exists()) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "Replace source not found",
                sourcePath = target.path
            )
        }

        val ok = if (target.isDirectory) {
            target.deleteRecursively()
        } else {
            target.delete()
        }

        return ApplyResult(
            relativePath = clean,
            success = ok,
            skipped = false,
            message = if (ok) "replace source deleted" else "delete failed",
            sourcePath = target.path
        )
    }

    fun getParentRelativePath(relativePath: String): String {
        val clean = normalizeViewerDirPath(relativePath)

        if (clean == "/") {
            return "/"
        }

        val trimmed = clean.trimEnd('/')
        val index = trimmed.lastIndexOf('/')

        return if (index <= 0) {
            "/"
        } else {
            trimmed.substring(0, index)
        }
    }

    fun exportToTreeUri(
        context: Context,
        sourceRelativePath: String,
        treeUri: Uri,
        rootType: String = "data"
    ): ApplyResult {
        val clean = normalizeRelativePath(sourceRelativePath)

        val source = when (rootType) {
            "replace" -> resolveSource(context, clean)
            "backup" -> resolveBackup(context, clean)
            else -> resolveDest(context, clean)
        }

        if (!source.exists()) {
            return ApplyResult(
                relativePath = clean,
                success = false,
                skipped = true,
                message = "export source not found",
                sourcePath = source.path,
                destPath = treeUri.toString()
            )
        }

        val targetRoot = androidx.documentfile.provider.DocumentFile
            .fromTreeUri(context, treeUri)
            ?: throw java.io.FileNotFoundException("cannot open export tree uri: $treeUri")

        if (!targetRoot.isDirectory) {
            throw IllegalArgumentException("export uri is not directory: $treeUri")
        }

        return when {
            source.isFile -> {
                val outName = sanitizeDocumentName(source.name)
                val existing = targetRoot.findFile(outName)

                if (existing != null) {
                    ApplyResult(
                        relativePath = clean,
                        success = false,
                        skipped = true,
                        message = "export destination already exists: $outName",
                        sourcePath = source.path,
                        destPath = existing.uri.toString()
                    )
                } else {
                    val outFile = exportFileToDocumentDirFast(context, source, targetRoot)

                    ApplyResult(
                        relativePath = clean,
                        success = true,
                        skipped = false,
                        message = "file exported: $outName",
                        sourcePath = source.path,
                        destPath = outFile.uri.toString()
                    )
                }
            }

            source.isDirectory -> {
                val outName = sanitizeDocumentName(source.name.ifBlank { "export" })
                val existing = targetRoot.findFile(outName)

                if (existing != null) {
                    ApplyResult(
                        relativePath = clean,
                        success = false,
                        skipped = true,
                        message = "export destination already exists: $outName",
                        sourcePath = source.path,
                        destPath = existing.uri.toString()
                    )
                } else {
                    val outDir = targetRoot.createDirectory(outName)
                        ?: throw IllegalStateException("create export directory failed: $outName")

                    exportDirectoryToDocumentDirFast(context, source, outDir)

                    ApplyResult(
                        relativePath = clean,
                        success = true,
                        skipped = false,
                        message = "directory exported: $outName",
                        sourcePath = source.path,
                        destPath = outDir.uri.toString()
                    )
                }
            }

            else -> {
                ApplyResult(
                    relativePath = clean,
                    success = false,
                    skipped = true,
                    message = "export source is not file or directory",
                    sourcePath = source.path,
                    destPath = treeUri.toString()
                )
            }
        }
    }

    private fun exportDirectoryToDocumentDir(
        context: Context,
        sourceDir: File,
        targetDir: androidx.documentfile.provider.DocumentFile
    ) {
        sourceDir.listFiles().orEmpty().forEach { child ->
            when {
                child.isDirectory -> {
                    val childTarget = ensureDocumentDir(targetDir, child.name)
                    exportDirectoryToDocumentDir(context, child, childTarget)
                }

                child.isFile -> {
                    exportFileToDocumentDir(context, child, targetDir)
                }
            }
        }
    }

    private fun exportDirectoryToDocumentDirFast(
        context: Context,
        sourceDir: File,
        targetDir: androidx.documentfile.provider.DocumentFile
    ) {
        sourceDir.listFiles().orEmpty().forEach { child ->
            when {
                child.isDirectory -> {
                    val childName = sanitizeDocumentName(child.name)

                    val childTarget = targetDir.createDirectory(childName)
                        ?: throw IllegalStateException("create export directory failed: $childName")

                    exportDirectoryToDocumentDirFast(context, child, childTarget)
                }

                child.isFile -> {
                    exportFileToDocumentDirFast(context, child, targetDir)
                }
            }
        }
    }

    private fun exportFileToDocumentDir(
        context: Context,
        source: File,
        targetDir: androidx.documentfile.provider.DocumentFile
    ) {
        val mimeType = "application/octet-stream"

        targetDir.findFile(source.name)?.delete()

        val outFile = targetDir.createFile(
            mimeType,
            source.name
        ) ?: throw IllegalStateException("create export file failed: ${source.name}")

        context.contentResolver.openOutputStream(outFile.uri, "w")
            .use { output ->
                if (output == null) {
                    throw java.io.FileNotFoundException("cannot open output uri: ${outFile.uri}")
                }

                source.inputStream().use { input ->
                    input.copyTo(output)
                }
            }
    }

    private fun exportFileToDocumentDirFast(
        context: Context,
        source: File,
        targetDir: androidx.documentfile.provider.DocumentFile
    ): androidx.documentfile.provider.DocumentFile {

        val mimeType = "application/octet-stream"
        val outFileName = sanitizeDocumentName(source.name)

        val outFile = targetDir.createFile(
            mimeType,
            outFileName
        ) ?: throw IllegalStateException("create export file failed: $outFileName")

        val rawOutput = context.contentResolver.openOutputStream(outFile.uri, "w")
            ?: throw java.io.FileNotFoundException("cannot open output uri: ${outFile.uri}")

        val bufferSize = 128 * 1024

        rawOutput.use { output ->
            source.inputStream().buffered(bufferSize).use { input ->
                output.buffered(bufferSize).use { bufferedOutput ->
                    input.copyTo(bufferedOutput, bufferSize)
                }
            }
        }

        return outFile
    }

    private fun ensureDocumentDir(
        parent: androidx.documentfile.provider.DocumentFile,
        name: String
    ): androidx.documentfile.provider.DocumentFile {
        val safeName = name
            .replace("/", "_")
            .replace("\\", "_")
            .ifBlank { "export" }

        val existing = parent.findFile(safeName)

        if (existing != null && existing.isDirectory) {
            return existing
        }

        if (existing != null) {
            existing.delete()
        }

        return parent.createDirectory(safeName)
            ?: throw IllegalStateException("create export dir failed: $safeName")
    }

    private fun resolveDest(context: Context, relativePath: String): File {
        val root = context.dataDir.canonicalFile
        val child = relativePath.removePrefix("/")
        val out = File(root, child).canonicalFile

        if (out != root && !out.path.startsWith(root.path + File.separator)) {
            throw SecurityException("invalid dest path: $relativePath")
        }

        return out
    }

    private fun ensureNotManagerPath(context: Context, relativePath: String) {
        val clean = normalizeRelativePath(relativePath)
        val dataRoot = context.dataDir.canonicalFile
        val target = File(dataRoot, clean.removePrefix("/")).canonicalFile

        if (target != dataRoot && !target.path.startsWith(dataRoot.path + File.separator)) {
            throw SecurityException("invalid target path: $relativePath")
        }

        val protectedRoots = listOf(
            File(context.dataDir, REPLACE_ROOT_NAME).canonicalFile,
            File(context.dataDir, BACKUP_ROOT_NAME).canonicalFile
        )

        protectedRoots.forEach { protectedRoot ->
            if (pathsIntersect(target, protectedRoot)) {
                throw SecurityException("protected manager path: $relativePath")
            }
        }
    }

    private fun pathsIntersect(a: File, b: File): Boolean {
        val ap = a.canonicalFile.path
        val bp = b.canonicalFile.path

        return ap == bp ||
                ap.startsWith(bp + File.separator) ||
                bp.startsWith(ap + File.separator)
    }

    private fun replaceFile(source: File, dest: File) {
        val parent = dest.parentFile ?: error("dest parent is null: ${dest.path}")

        if (!parent.exists() && !parent.mkdirs()) {
            error(parent.path)
        }

        val tmp = File(parent, dest.name + ".tmp_replace")

        if (tmp.exists()) {
            if (tmp.isDirectory) {
                tmp.deleteRecursively()
            } else {
                tmp.delete()
            }
        }

        source.inputStream().use { input ->
            FileOutputStream(tmp).use { output ->
                input.copyTo(output)
            }
        }

        if (dest.exists()) {
            if (dest.isDirectory) {
                dest.deleteRecursively()
            } else {
                dest.delete()
            }
        }

        if (!tmp.renameTo(dest)) {
            tmp.copyTo(dest, overwrite = true)
            tmp.delete()
        }
    }

    private fun replaceDirectory(sourceDir: File, destDir: File) {
        if (!sourceDir.isDirectory) {
            throw java.io.FileNotFoundException("source dir is not directory: ${sourceDir.path}")
        }

        val parent = destDir.parentFile
            ?: error("dest parent is null: ${destDir.path}")

        if (!parent.exists() && !parent.mkdirs()) {
            error(parent.path)
        }

        val tmpDir = File(parent, destDir.name + ".tmp_replace_dir")

        if (tmpDir.exists()) {
            tmpDir.deleteRecursively()
        }

        copyDirectoryStrict(sourceDir, tmpDir)

        if (destDir.exists()) {
            if (destDir.isDirectory) {
                destDir.deleteRecursively()
            } else {
                destDir.delete()
            }
        }

        if (!tmpDir.renameTo(destDir)) {
            copyDirectoryStrict(tmpDir, destDir)
            tmpDir.deleteRecursively()
        }
    }

    private fun copyDirectoryStrict(sourceDir: File, destDir: File) {
        val sourceRoot = sourceDir.canonicalFile
        val destRoot = destDir.canonicalFile

        if (!sourceRoot.exists()) {
            throw java.io.FileNotFoundException("source dir not found: ${sourceRoot.path}")
        }

        if (!sourceRoot.isDirectory) {
            throw IllegalArgumentException("source is not directory: ${sourceRoot.path}")
        }

        sourceRoot.walkTopDown().forEach { source ->
            val relative = source.relativeTo(sourceRoot).path
            val target = if (relative == ".") {
                destRoot
            } else {
                File(destRoot, relative)
            }

            when {
                source.isDirectory -> {
                    if (!target.exists() && !target.mkdirs()) {
                        error(target.path)
                    }
                }

                else -> {
                    val parent = target.parentFile
                        ?: error("dst parent is null: ${target.path}")

                    if (!parent.exists() && !parent.mkdirs()) {
                        error(parent.path)
                    }

                    source.inputStream().use { input ->
                        FileOutputStream(target).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        }
    }

    private fun normalizeRelativePath(raw: String): String {
        return normalizeRelativePathOrNull(raw)
            ?: throw SecurityException("invalid relative path: $raw")
    }

    private fun normalizeRelativePathOrNull(raw: String?): String? {
        if (raw.isNullOrBlank()) {
            return null
        }

        val normalized = raw
            .trim()
            .replace('\\', '/')
            .trimStart('/')

        if (normalized.isBlank()) {
            return null
        }

        if (normalized.contains('\u0000')) {
            return null
        }

        val parts = normalized.split('/')

        parts.forEach { part ->
            if (part.isBlank() || part == "." || part == "..") {
                return null
            }
        }

        return "/${parts.joinToString("/")}"
    }

    private fun resolveDestDirForList(context: Context, relativeDir: String): File {
        val root = context.dataDir.canonicalFile
        val clean = normalizeViewerDirPath(relativeDir)

        val out = if (clean == "/") {
            root
        } else {
            File(root, clean.removePrefix("/")).canonicalFile
        }

        if (out != root && !out.path.startsWith(root.path + File.separator)) {
            throw SecurityException("invalid list dest dir: $relativeDir")
        }

        return out
    }

    private fun resolveSourceDirForList(context: Context, relativeDir: String): File {
        val root = File(context.dataDir, REPLACE_ROOT_NAME).canonicalFile
        val clean = normalizeViewerDirPath(relativeDir)

        val out = if (clean == "/") {
            root
        } else {
            File(root, clean.removePrefix("/")).canonicalFile
        }

        if (out != root && !out.path.startsWith(root.path + File.separator)) {
            throw SecurityException("invalid list source dir: $relativeDir")
        }

        return out
    }

    private fun listDirInternal(
        root: File,
        dir: File,
        limit: Int
    ): List<FileEntry> {
        if (!dir.exists()) {
            return emptyList()
        }

        if (!dir.isDirectory) {
            return emptyList()
        }

        return dir.listFiles()
            .orEmpty()
            .filterNot { file ->
                file.name == ".manager_meta"
            }
            .sortedWith(NameLowerComparator(DirectoryFirstComparator()))
            .take(limit.coerceAtLeast(1))
            .map { file ->
                val relative = file.relativeTo(root).path.replace('\\', '/')

                FileEntry(
                    name = file.name,
                    relativePath = "/$relative",
                    absolutePath = file.path,
                    isDirectory = file.isDirectory,
                    length = if (file.isFile) file.length() else 0L,
                    lastModified = file.lastModified(),
                    canRead = file.canRead(),
                    canWrite = file.canWrite()
                )
            }
    }

    fun getFileProperties(
        context: Context,
        relativePath: String,
        rootType: String = "data",
        calculateDirectorySize: Boolean = true,
        maxEntries: Int = 100_000
    ): FileProperties {
        val clean = normalizeRelativePath(relativePath)
        val file = resolveByRootType(context, clean, rootType)

        if (!file.exists()) {
            return FileProperties(
                name = file.name,
                relativePath = clean,
                absolutePath = file.path,

                isDirectory = false,
                isFile = false,
                exists = false,

                size = 0L,
                childCount = 0,
                scannedEntryCount = 0,

                lastModified = 0L,

                canRead = false,
                canWrite = false,
                canExecute = false,

                uid = null,
                gid = null,
                mode = null,
                permissionText = "---------",

                error = "file not found"
            )
        }

        val stat = runCatching {
            Os.lstat(file.absolutePath)
        }.getOrNull()

        val directoryInfo = if (file.isDirectory && calculateDirectorySize) {
            calculateDirectoryInfo(
                root = file,
                maxEntries = maxEntries
            )
        } else {
            DirectoryInfo(
                size = if (file.isFile) file.length() else 0L,
                childCount = file.listFiles()?.size ?: 0,
                scannedEntryCount = 0,
                limitReached = false
            )
        }

        val mode = stat?.st_mode

        return FileProperties(
            name = file.name,
            relativePath = clean,
            absolutePath = file.absolutePath,

            isDirectory = file.isDirectory,
            isFile = file.isFile,
            exists = true,

            size = directoryInfo.size,
            childCount = directoryInfo.childCount,
            scannedEntryCount = directoryInfo.scannedEntryCount,

            lastModified = file.lastModified(),

            canRead = file.canRead(),
            canWrite = file.canWrite(),
            canExecute = file.canExecute(),

            uid = stat?.st_uid,
            gid = stat?.st_gid,
            mode = mode,
            permissionText = mode?.let(::modeToPermissionText) ?: fallbackPermissionText(file),

            error = if (directoryInfo.limitReached) {
                "scan limit reached: $maxEntries entries"
            } else {
                null
            }
        )
    }

    private fun calculateDirectoryInfo(
        root: File,
        maxEntries: Int
    ): DirectoryInfo {
        var total = 0L
        var children = 0
        var scanned = 0
        var limitReached = false

        val stack = ArrayDeque<File>()
        val visitedDirs = HashSet<String>()

        val rootCanonical = runCatching {
            root.canonicalPath
        }.getOrDefault(root.absolutePath)

        visitedDirs.add(rootCanonical)
        stack.add(root)

        while (stack.isNotEmpty()) {
            val dir = stack.removeLast()
            val entries = dir.listFiles() ?: continue

            if (dir == root) {
                children = entries.size
            }

            for (entry in entries) {
                scanned++

                if (scanned > maxEntries) {
                    limitReached = true
                    break
                }

                val stat = runCatching {
                    Os.lstat(entry.absolutePath)
                }.getOrNull()

                // Symlinks are counted by their own size and never followed
                if (stat != null && OsConstants.S_ISLNK(stat.st_mode)) {
                    total += stat.st_size.coerceAtLeast(0L)
                    continue
                }

                if (entry.isDirectory) {
                    val canonical = runCatching {
                        entry.canonicalPath
                    }.getOrDefault(entry.absolutePath)

                    if (visitedDirs.add(canonical)) {
                        stack.add(entry)
                    }
                } else if (entry.isFile) {
                    total += entry.length().coerceAtLeast(0L)
                }
            }

            if (limitReached) {
                break
            }
        }

        return DirectoryInfo(
            size = total,
            childCount = children,
            scannedEntryCount = scanned,
            limitReached = limitReached
        )
    }

    private fun modeToPermissionText(mode: Int): String {
        val chars = CharArray(9)

        chars[0] = if ((mode and OsConstants.S_IRUSR) != 0) 'r' else '-'
        chars[1] = if ((mode and OsConstants.S_IWUSR) != 0) 'w' else '-'
        chars[2] = if ((mode and OsConstants.S_IXUSR) != 0) 'x' else '-'

        chars[3] = if ((mode and OsConstants.S_IRGRP) != 0) 'r' else '-'
        chars[4] = if ((mode and OsConstants.S_IWGRP) != 0) 'w' else '-'
        chars[5] = if ((mode and OsConstants.S_IXGRP) != 0) 'x' else '-'

        chars[6] = if ((mode and OsConstants.S_IROTH) != 0) 'r' else '-'
        chars[7] = if ((mode and OsConstants.S_IWOTH) != 0) 'w' else '-'
        chars[8] = if ((mode and OsConstants.S_IXOTH) != 0) 'x' else '-'

        return String(chars)
    }

    private fun fallbackPermissionText(file: File): String {
        val sb = StringBuilder()

        sb.append(if (file.canRead()) 'r' else '-')
        sb.append(if (file.canWrite()) 'w' else '-')
        sb.append(if (file.canExecute()) 'x' else '-')

        sb.append("------")

        return sb.toString()
    }

    private fun modeToOctal(mode: Int?): String {
        if (mode == null) {
            return "unknown"
        }

        return Integer.toOctalString(mode and 0b111_111_111)
            .padStart(3, '0')
    }

    private fun normalizeViewerDirPath(raw: String?): String {
        if (raw.isNullOrBlank()) {
            return "/"
        }

        val normalized = raw
            .trim()
            .replace('\\', '/')
            .removePrefixKeepLeadingSlash()
            .trimStart('/')

        if (normalized.isBlank()) {
            return "/"
        }

        if (normalized.contains('\u0000')) {
            throw SecurityException("invalid path")
        }

        val parts = normalized.split('/')

        parts.forEach { part ->
            if (part.isBlank() || part == "." || part == "..") {
                throw SecurityException("invalid path: $raw")
            }
        }

        return "/${parts.joinToString("/")}"
    }

    private fun sanitizeDocumentName(raw: String): String {
        return raw
            .replace("/", "_")
            .replace("\\", "_")
            .replace('\u0000', '_')
            .ifBlank { "export" }
    }

    // Collapses a run of leading slashes down to a single one
    private fun String.removePrefixKeepLeadingSlash(): String {
        var s = this
        while (s.startsWith("//")) {
            s = s.removePrefix("/")
        }
        return s
    }

    fun importDirectoryFromTreeUri(
        context: Context,
        treeUri: Uri,
        relativePath: String,
        saveRule: Boolean = true,
        applyNow: Boolean = false
    ): ApplyResult {
        val clean = normalizeRelativePath(relativePath)

        ensureNotManagerPath(context, clean)

        val dest = resolveSource(context, clean)

        val sourceRoot = androidx.documentfile.provider.DocumentFile
            .fromTreeUri(context, treeUri)
            ?: throw java.io.FileNotFoundException("cannot open tree uri: $treeUri")

        if (!sourceRoot.isDirectory) {
            throw IllegalArgumentException("tree uri is not directory: $treeUri")
        }

        if (dest.exists()) {
            if (dest.isDirectory) {
                dest.deleteRecursively()
            } else {
                dest.delete()
            }
        }

        if (!dest.mkdirs()) {
            error(dest.path)
        }

        copyDocumentTreeToDir(
            context = context,
            source = sourceRoot,
            destDir = dest
        )

        if (saveRule) {
            addPath(context, clean)
        }

        saveLastPath(context, clean)

        return if (applyNow) {
            applyOne(
                context = context,
                relativePath = clean
            )
        } else {
            ApplyResult(
                relativePath = clean,
                success = true,
                skipped = false,
                message = "directory imported",
                sourcePath = treeUri.toString(),
                destPath = dest.path
            )
        }
    }

    private fun copyDocumentTreeToDir(
        context: Context,
        source: androidx.documentfile.provider.DocumentFile,
        destDir: File
    ) {
        source.listFiles().forEach { child ->
            val name = child.name ?: return@forEach

            if (name.contains('/') || name == "." || name == "..") {
                return@forEach
            }

            val out = File(destDir, name)

            when {
                child.isDirectory -> {
                    if (!out.exists() && !out.mkdirs()) {
                        error(out.path)
                    }

                    copyDocumentTreeToDir(context, child, out)
                }

                child.isFile -> {
                    val parent = out.parentFile
                        ?: error("out parent is null: ${out.path}")

                    if (!parent.exists() && !parent.mkdirs()) {
                        error(parent.path)
                    }

                    context.contentResolver.openInputStream(child.uri).use { input ->
                        if (input == null) {
                            throw java.io.FileNotFoundException("cannot open uri: ${child.uri}")
                        }

                        FileOutputStream(out).use { output ->
                            input.copyTo(output)
                        }
                    }
                }
            }
        }
    }


    fun previewTextFile(
        context: Context,
        relativePath: String,
        rootType: String = "data",
        maxBytes: Int = 64 * 1024
    ): TextPreviewResult {
        val clean = normalizeRelativePath(relativePath)
        val file = resolveByRootType(context, clean, rootType)

        if (!file.exists()) {
            return TextPreviewResult(
                relativePath = clean,
                success = false,
                message = "file not found"
            )
        }

        if (!file.isFile) {
            return TextPreviewResult(
                relativePath = clean,
                success = false,
                message = "not a file"
            )
        }

        if (!file.canRead()) {
            return TextPreviewResult(
                relativePath = clean,
                success = false,
                message = "file can't read",
                size = file.length()
            )
        }

        val fileSize = file.length()

        if (fileSize > maxBytes) {
            return TextPreviewResult(
                relativePath = clean,
                success = false,
                message = "file too large: ${fileSize}B / limit ${maxBytes}",
                size = fileSize
            )
        }

        val bytes = file.readBytes()

        if (looksBinary(bytes)) {
            return TextPreviewResult(
                relativePath = clean,
                success = false,
                message = "file is binary",
                size = fileSize
            )
        }

        return runCatching {
            val text = String(bytes, Charsets.UTF_8)

            TextPreviewResult(
                relativePath = clean,
                success = true,
                message = "",
                text = text,
                size = fileSize
            )
        }.getOrElse { t ->
            TextPreviewResult(
                relativePath = clean,
                success = false,
                message = "decode failed: ${t.message ?: t.javaClass.name}",
                size = fileSize
            )
        }
    }

    // Treats content as binary if it has a NUL byte or more than 5% disallowed control bytes in the first 4 KiB
    private fun looksBinary(bytes: ByteArray): Boolean {
        if (bytes.isEmpty()) {
            return false
        }

        val sample = bytes.take(4096)

        var nulCount = 0
        var controlCount = 0

        for (b in sample) {
            val byteValue = b.toInt() and 0xFF

            if (byteValue == 0) {
                nulCount++
            } else if (byteValue < 0x20 && byteValue != 0x09 && byteValue != 0x0A && byteValue != 0x0D) {
                controlCount++
            }
        }

        return nulCount > 0 || controlCount > sample.size / 20
    }

    fun debugExternalState(context: Context): String {
        return runCatching {
            val base = context.getExternalFilesDir(null)
            val root = base?.let { File(it, REPLACE_ROOT_NAME) }

            buildString {
                appendLine("package=${context.packageName}")
                appendLine("externalBase=${base?.path}")
                appendLine("externalBase exists=${base?.exists()} canRead=${base?.canRead()} canWrite=${base?.canWrite()}")

                if (root != null) {
                    if (!root.exists()) {
                        root.mkdirs()
                    }

                    appendLine("replaceRoot=${root.path}")
                    appendLine("replaceRoot exists=${root.exists()} canRead=${root.canRead()} canWrite=${root.canWrite()}")

                    val probe = File(root, ".probe")

                    runCatching {
                        probe.writeText("")
                    }.onFailure { e ->
                        appendLine("probe write failed=${e.javaClass.name}: ${e.message}")
                    }

                    appendLine("probe exists=${probe.exists()} canRead=${probe.canRead()}")
                    appendLine("replaceRoot list=${root.listFiles()?.joinToString { it.name } ?: "null"}")
                }
            }
        }.getOrElse { t ->
            "debug failed: ${t.stackTraceToString()}"
        }
    }

    fun runMigrations(context: Context) {
        val preference = context.getSharedPreferences(
            MIGRATION_PREF_NAME,
            Context.MODE_PRIVATE
        )

        val current = preference.getInt(KEY_MIGRATION_VERSION, 0)

        if (current >= CURRENT_MIGRATION_VERSION) {
            return
        }

        migrateLegacyBackupRoot(context)

        preference
            .edit()
            .putInt(
                KEY_MIGRATION_VERSION,
                CURRENT_MIGRATION_VERSION
            )
            .commit()
    }

    private fun migrateLegacyBackupRoot(context: Context) {
        val legacyRoot = File(
            context.dataDir,
            LEGACY_BACKUP_ROOT_NAME
        )

        if (!legacyRoot.exists()) {
            return
        }

        val currentRoot = File(
            context.dataDir,
            BACKUP_ROOT_NAME
        )

        if (!currentRoot.exists()) {
            if (legacyRoot.renameTo(currentRoot)) {
                log("backup root renamed")
                return
            }

            if (!currentRoot.mkdirs()) {
                error("manager backup root mkdir failed: ${currentRoot.path}")
            }
        }

        legacyRoot
            .listFiles()
            .orEmpty()
            .forEach { child ->
                moveLegacyBackupEntry(
                    source = child,
                    targetRoot = currentRoot
                )
            }

        if (legacyRoot.listFiles().orEmpty().isEmpty()) {
            legacyRoot.delete()
        }
    }

    private fun moveLegacyBackupEntry(
        source: File,
        targetRoot: File
    ) {
        var target = File(targetRoot, source.name)
        var index = 1

        while (target.exists()) {
            target = File(
                targetRoot,
                "${source.name}_migrated_$index"
            )

            index++
        }

        if (source.renameTo(target)) {
            return
        }

        if (source.isDirectory) {
            copyDirectoryStrict(
                sourceDir = source,
                destDir = target
            )

            if (!source.deleteRecursively()) {
                error("legacy backup source delete failed: ${source.path}")
            }

            return
        }

        if (source.isFile) {
            source.copyTo(
                target = target,
                overwrite = false
            )

            if (!source.delete()) {
                error("legacy backup file delete failed: ${source.path}")
            }
        }
    }

    private fun log(message: String) {
        runCatching {
            XposedBridge.log("$TAG $message")
        }
    }
}
