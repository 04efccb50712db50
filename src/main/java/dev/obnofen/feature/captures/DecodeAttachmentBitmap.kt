/*
 * Turns a support attachment's bytes into a Compose ImageBitmap, yielding null if reading or
 * decoding throws.
 */
package dev.obnofen.feature.captures

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import dev.obnofen.core.domain.SupportAttachment

internal fun decodeAttachmentBitmap(attachment: SupportAttachment): ImageBitmap? =
    runCatching {
        val bytes = attachment.bytes()
        // decodeByteArray returns null for data it cannot decode, so empty or non-image bytes also
        // give null without an exception.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    }.getOrNull()
