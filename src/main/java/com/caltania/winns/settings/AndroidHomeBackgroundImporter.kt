package com.caltania.winns.settings

import android.content.Context
import android.net.Uri
import dev.obnofen.core.domain.HomeBackgroundImporter
import dev.obnofen.core.domain.UserPreferencesRepository
import java.io.File
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Copies a picked home background (content:// or file URI, or a plain path) into
 * filesDir/home_backgrounds and returns the stored file's path. Stored images that neither the
 * preferences nor the new import refer to are removed.
 */
class AndroidHomeBackgroundImporter(
    context: Context,
    private val preferences: UserPreferencesRepository,
) : HomeBackgroundImporter {
    private val appContext = context.applicationContext
    private val directory = File(appContext.filesDir, "home_backgrounds")

    override suspend fun importImage(path: String): String = withContext(Dispatchers.IO) {
        require(path.isNotBlank()) { "未选择背景图片" }
        directory.mkdirs()
        val target = File(directory, "background-${System.currentTimeMillis()}.img")
        open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
        val current = preferences.observeProductPreferences().first()
        val kept = setOf(current.darkHomeBackground, current.lightHomeBackground, target.absolutePath)
        directory.listFiles().orEmpty().filter { it.absolutePath !in kept }.forEach { it.delete() }
        target.absolutePath
    }

    private fun open(path: String): InputStream {
        val uri = Uri.parse(path)
        return when (uri.scheme) {
            null, "" -> File(path).inputStream()
            "file" -> File(requireNotNull(uri.path)).inputStream()
            else -> appContext.contentResolver.openInputStream(uri) ?: error("无法读取所选图片")
        }
    }
}
