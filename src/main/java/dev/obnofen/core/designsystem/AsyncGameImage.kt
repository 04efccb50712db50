package dev.obnofen.core.designsystem

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Game artwork from [model]: an http(s) URL (downloaded once into the covers cache that the
 * storage screen counts and may clear), a content:// or file:// URI, or a file path. [fallback]
 * shows while it loads, when [model] is blank and when it cannot be read.
 */
@Composable
fun AsyncGameImage(
    model: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
    fallback: @Composable BoxScope.() -> Unit = { HandheldArtworkPlaceholder(contentDescription.orEmpty()) },
) {
    val context = LocalContext.current.applicationContext
    val image by produceState<ImageBitmap?>(null, model) {
        value = if (model.isNullOrBlank()) null else withContext(Dispatchers.IO) { loadGameImage(context, model) }
    }
    Box(modifier) {
        val loaded = image
        if (loaded == null) {
            fallback()
        } else {
            Image(loaded, contentDescription, Modifier.fillMaxSize(), contentScale = contentScale)
        }
    }
}

/** Folder under cacheDir where downloaded covers are kept; ManagedCacheEngine counts it as COVERS. */
internal fun gameImageCacheDir(context: Context): File = File(context.cacheDir, "winns-disposable/covers")

internal fun loadGameImage(context: Context, model: String): ImageBitmap? = runCatching {
    val bitmap: Bitmap? = when {
        model.startsWith("http://") || model.startsWith("https://") -> {
            val cached = File(gameImageCacheDir(context), sha256(model))
            if (!cached.isFile) download(model, cached)
            decodeFile(cached)
        }
        model.startsWith("content:") || model.startsWith("android.resource:") ->
            context.contentResolver.openInputStream(Uri.parse(model))?.use(BitmapFactory::decodeStream)
        model.startsWith("file:") -> Uri.parse(model).path?.let { decodeFile(File(it)) }
        else -> decodeFile(File(model))
    }
    bitmap?.asImageBitmap()
}.getOrNull()

private fun decodeFile(file: File): Bitmap? = file.inputStream().use(BitmapFactory::decodeStream)

private fun download(url: String, target: File) {
    target.parentFile?.mkdirs()
    val partial = File(target.path + ".part")
    val connection = URL(url).openConnection() as HttpURLConnection
    try {
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        check(connection.responseCode in 200..299) { "HTTP ${connection.responseCode}" }
        connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
        // Renamed only when complete, so a broken download never stands as a cached cover.
        check(partial.renameTo(target)) { "cannot store $target" }
    } finally {
        connection.disconnect()
        partial.delete()
    }
}

private fun sha256(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
