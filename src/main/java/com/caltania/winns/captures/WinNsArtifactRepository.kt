/*
 * Keeps an in-memory list of the PNG captures and JSON diagnostic reports stored under the app's
 * files directory, and publishes it as a flow. Every operation does its file work on the IO
 * dispatcher. Ids are resolved back to files through fileOf, which looks only in the two folders.
 * Deleting or saving a report rescans both folders so observers see the change, while refresh must
 * be called to pick up files written elsewhere.
 */
package com.caltania.winns.captures

import android.content.Context
import android.net.Uri
import dev.obnofen.core.domain.ArtifactRepository
import dev.obnofen.core.model.ArtifactId
import dev.obnofen.core.model.ArtifactKind
import dev.obnofen.core.model.LocalArtifact
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

/**
 * The album's files: screenshots saved by RuntimeScreenshotCapture in filesDir/captures (PNG) and
 * diagnostic reports saved here in filesDir/diagnostics (JSON). An artifact's id is its file name.
 */
class WinNsArtifactRepository(context: Context) : ArtifactRepository {
    private val appContext = context.applicationContext
    private val capturesDir = File(appContext.filesDir, "captures")
    private val reportsDir = File(appContext.filesDir, "diagnostics")
    /**
     * Empty until refresh, delete or saveDiagnosticReport runs a scan; observers see only
     * whole-list replacements.
     */
    private val artifacts = MutableStateFlow<List<LocalArtifact>>(emptyList())

    override fun observeAll(): Flow<List<LocalArtifact>> = artifacts.asStateFlow()

    override suspend fun refresh() {
        artifacts.value = withContext(Dispatchers.IO) { scan() }
    }

    override suspend fun readTextPreview(id: ArtifactId): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val file = fileOf(id) ?: error("文件不存在")
            // Captures resolve to files too, but only files in the diagnostics folder may be read
            // as text.
            require(file.parentFile == reportsDir) { "此文件没有文本预览" }
            file.readText()
        }
    }

    override suspend fun export(id: ArtifactId, destinationUri: String): Result<LocalArtifact> =
        withContext(Dispatchers.IO) {
            runCatching {
                val file = fileOf(id) ?: error("文件不存在")
                // A null stream from the resolver becomes a failed Result, like any exception
                // thrown inside runCatching.
                val output = appContext.contentResolver.openOutputStream(Uri.parse(destinationUri))
                    ?: error("无法写入导出文件")
                // Both streams are closed by use even when the copy throws.
                output.use { out -> file.inputStream().use { it.copyTo(out) } }
                file.toArtifact()
            }
        }

    override suspend fun delete(id: ArtifactId): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val file = fileOf(id) ?: error("文件不存在")
            // A false return from delete becomes a failed Result, and the list is rescanned only
            // after a successful delete.
            check(file.delete()) { "无法删除文件" }
            artifacts.value = scan()
        }
    }

    /**
     * Unlike the other operations this is not wrapped in runCatching, so a failed mkdirs or write
     * throws to the caller.
     */
    override suspend fun saveDiagnosticReport(content: String): LocalArtifact = withContext(Dispatchers.IO) {
        reportsDir.mkdirs()
        val file = File(reportsDir, "diagnostic-${System.currentTimeMillis()}.json")
        file.writeText(content)
        artifacts.value = scan()
        file.toArtifact()
    }

    private fun scan(): List<LocalArtifact> =
        (listOf(capturesDir, reportsDir).flatMap { dir -> dir.listFiles().orEmpty().filter { it.isArtifactIn(dir) } })
            .sortedByDescending { it.lastModified() }
            .map { it.toArtifact() }

    private fun fileOf(id: ArtifactId): File? {
        val name = id.value
        // Any id containing a path, for example "a/b.png" whose name is "b.png", is refused here,
        // so lookups stay inside the two folders.
        if (name != File(name).name) return null
        // Captures are tried before diagnostics, and a name only counts in the folder whose
        // extension it carries, so "x.json" is never found under captures.
        return listOf(capturesDir, reportsDir).map { File(it, name) }.firstOrNull { it.isArtifactIn(it.parentFile!!) }
    }

    private fun File.isArtifactIn(dir: File): Boolean =
        isFile && extension.equals(if (dir == capturesDir) "png" else "json", ignoreCase = true)

    private fun File.toArtifact(): LocalArtifact {
        val capture = parentFile == capturesDir
        return LocalArtifact(
            id = ArtifactId(name),
            displayName = name,
            kind = if (capture) ArtifactKind.CAPTURE else ArtifactKind.DIAGNOSTIC_REPORT,
            mimeType = if (capture) "image/png" else "application/json",
            sizeBytes = length(),
            createdAtEpochMillis = lastModified(),
            previewUri = Uri.fromFile(this).toString(),
        )
    }
}
