package dev.obnofen.core.domain

import java.util.Locale
import kotlin.math.log10
import kotlin.math.pow

fun formatByteSize(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    // For example, 1536 bytes gives group 1 and "1.5 KB". Sizes past TB stay in TB.
    val digitGroups = (log10(bytes.toDouble()) / log10(1024.0))
        .toInt()
        .coerceIn(0, units.size - 1)
    val value = bytes / 1024.0.pow(digitGroups.toDouble())
    return String.format(Locale.US, "%.1f %s", value, units[digitGroups])
}
