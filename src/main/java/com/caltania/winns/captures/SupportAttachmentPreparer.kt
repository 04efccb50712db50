/*
 * Turns PNG files in the app's private captures folder into support attachments, and builds a
 * plain-text diagnostic attachment from a support draft. Listing, reading and validation are all
 * confined to one canonical root directory. A chosen screenshot is checked, decoded at reduced
 * resolution, cropped and masked, then re-encoded and shrunk until it fits under 1 MiB. The
 * diagnostic text comes only from the privacy-reviewed copy of the draft.
 */
package com.caltania.winns.captures

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import dev.obnofen.core.domain.SupportAttachment
import dev.obnofen.core.domain.SupportDraft
import dev.obnofen.core.domain.SupportImageEdits
import dev.obnofen.core.domain.SupportReportPrivacy
import dev.obnofen.core.domain.SupportScreenshotCandidate
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

internal class SupportAttachmentPreparer(context: Context) {
    /**
     * Canonicalized once so that screenshot can compare a resolved parent directory against it
     * exactly.
     */
    private val root = File(context.filesDir, "captures").canonicalFile

    /**
     * Keeps regular, non-link PNG files of 1 byte up to MAX_INPUT, newest first, at most 100; a
     * missing folder gives an empty list.
     */
    fun candidates(): List<SupportScreenshotCandidate> =
        root.listFiles().orEmpty().asSequence()
            .filter { it.isFile && !Files.isSymbolicLink(it.toPath()) && it.extension.equals("png", true) &&
                it.length() in 1..MAX_INPUT }
            .sortedByDescending { it.lastModified() }.take(100)
            .map { SupportScreenshotCandidate(it.name, it.lastModified(), it.length()) }.toList()

    fun screenshot(id: String, edits: SupportImageEdits): SupportAttachment {
        require(edits.valid())
        // The id must be a bare file name: "../a.png" has the name "a.png", so it fails this
        // check.
        require(id == File(id).name && id.isNotBlank()) { "无效截图" }
        val raw = File(root, id)
        require(!Files.isSymbolicLink(raw.toPath())) { "不支持链接截图" }
        val source = raw.canonicalFile
        // Comparing the canonical parent with root rejects any id that resolves outside the
        // captures folder.
        require(source.parentFile == root && source.isFile && source.length() in 1..MAX_INPUT) { "截图已不存在或过大" }
        // Reads at most one byte past the limit, so a file that grew after the length check fails
        // the next require.
        val encoded = Files.newInputStream(source.toPath(), StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS).use { it.readNBytes((MAX_INPUT + 1).toInt()) }
        require(encoded.size <= MAX_INPUT)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode fills in size and MIME type without allocating pixels.
        BitmapFactory.decodeByteArray(encoded, 0, encoded.size, bounds)
        require(bounds.outMimeType == "image/png" && bounds.outWidth in 1..8192 && bounds.outHeight in 1..8192 &&
            bounds.outWidth.toLong() * bounds.outHeight <= 32_000_000L) { "截图格式或尺寸不可用" }
        // Halve the decode resolution until the longest side fits within 1920 px.
        var sample = 1
        // Example: a 4000x3000 image needs sample 4, giving a 1000-pixel longest side.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 1920) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(encoded, 0, encoded.size,
            BitmapFactory.Options().apply { inSampleSize = sample })
            ?: error("截图读取失败")
        var output: Bitmap? = null
        try {
            // Crop margins are percentages with truncating division: width 1000, cropLeft 10 and
            // cropRight 20 give left 100 and width 700.
            val left = decoded.width * edits.cropLeft / 100
            val top = decoded.height * edits.cropTop / 100
            val width = max(1, decoded.width * (100 - edits.cropLeft - edits.cropRight) / 100)
            val height = max(1, decoded.height * (100 - edits.cropTop - edits.cropBottom) / 100)
            output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            Canvas(output!!).apply {
                drawColor(Color.BLACK)
                // The negative offset moves the crop origin to the canvas corner, and the canvas
                // clips everything outside it.
                drawBitmap(decoded, -left.toFloat(), -top.toFloat(), null)
                val ink = Paint().apply { color = Color.BLACK }
                // Masked cells index a 3x3 grid laid over the cropped image.
                edits.maskedCells.forEach { cell ->
                    val column = cell % 3
                    val row = cell / 3
                    drawRect((column * width / 3).toFloat(), (row * height / 3).toFloat(),
                        ceil((column + 1) * width / 3.0).toFloat(), ceil((row + 1) * height / 3.0).toFloat(), ink)
                }
            }
            // Shrink by 25% per pass until the PNG fits within 1 MiB.
            while (true) {
                val buffer = ByteArrayOutputStream()
                check(output!!.compress(Bitmap.CompressFormat.PNG, 100, buffer))
                if (buffer.size() <= 1_048_576) {
                    return SupportAttachment.create("SCREENSHOT", "image/png", buffer.toByteArray())
                }
                // Shrinking stops once the longest side is 256 or less, so the loop cannot run
                // forever.
                require(maxOf(output.width, output.height) > 256) { "截图压缩后仍超过 1 MiB，请裁剪后重试" }
                val scaled = Bitmap.createScaledBitmap(output, max(1, (output.width * 0.75).roundToInt()),
                    max(1, (output.height * 0.75).roundToInt()), true)
                // The replaced bitmap is freed at once; finally frees whichever one is current.
                output.recycle()
                output = scaled
            }
        } finally {
            decoded.recycle()
            output?.recycle()
        }
    }

    fun diagnostic(draft: SupportDraft): SupportAttachment {
        val reviewed = SupportReportPrivacy.reviewed(draft)
        val value = buildString {
            appendLine("winNS reviewed structured diagnostic v1")
            appendLine("Scope: latest available launch snapshot; not raw logs or proof of loaded binaries.")
            // Sorted keys give a stable line order, and the prefixes separate the two maps.
            reviewed.diagnostics.toSortedMap().forEach { (key, item) -> appendLine("device.$key=$item") }
            reviewed.runtimeContext.toSortedMap().forEach { (key, item) -> appendLine("runtime.$key=$item") }
        }.toByteArray(Charsets.UTF_8)
        // Caps the UTF-8 encoded text at 64 KiB.
        require(value.size <= 65_536) { "诊断摘要过大" }
        return SupportAttachment.create("DIAGNOSTIC", "text/plain", value)
    }

    /**
     * 16 MiB limit on screenshot file size.
     */
    private companion object { const val MAX_INPUT = 16_777_216L }
}
