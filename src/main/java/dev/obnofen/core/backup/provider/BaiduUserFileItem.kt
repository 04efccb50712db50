/*
 * Describes one remote file or folder entry and derives display values from it. isArchive
 * classifies the entry by file suffix, getDeducedGameTitle turns the name, or a parent path
 * segment, into a game title, and formatByteSize renders byte counts. All three are pure
 * computations over the fields or arguments and share no state.
 */
package dev.obnofen.core.backup.provider

data class BaiduUserFileItem(
    val fileId: Long,
    val relativePath: String,
    val fileName: String,
    val sizeBytes: Long,
    val isDirectory: Boolean,
    val serverModifiedEpochMillis: Long,
    val accountOpaqueId: String? = null,
    val providerContentTag: String? = null,
) {
    /**
     * Directories are never archives. Suffix checks are case-insensitive, so "Game.PART01.RAR" and
     * "data.001" both count.
     */
    val isArchive: Boolean
        get() {
            if (isDirectory) return false
            val lower = fileName.lowercase()
            return lower.endsWith(".zip") ||
                lower.endsWith(".7z") ||
                lower.endsWith(".rar") ||
                lower.endsWith(".tar") ||
                lower.endsWith(".gz") ||
                lower.endsWith(".iso") ||
                lower.endsWith(".001") ||
                lower.matches(Regex(""".*\.part0*1\.rar$"""))
        }

    fun getDeducedGameTitle(): String {
        val parts = relativePath.split('/').filter { it.isNotBlank() }

        // Check if fileName is a subdirectory/version tag
        val isVersionOrSubTag = fileName.matches(Regex("""(?i)^v?[0-9]+(?:\.[0-9]+)*(?:\.[a-z0-9]+)*$""")) ||
            fileName.equals("steam", ignoreCase = true) ||
            fileName.contains("repack", ignoreCase = true) ||
            fileName.contains("update", ignoreCase = true) ||
            fileName.contains("patch", ignoreCase = true) ||
            fileName.startsWith("v1.", ignoreCase = true) ||
            fileName.startsWith("v2.", ignoreCase = true) ||
            fileName.startsWith("v0.", ignoreCase = true)

        // When the name looks like a version or variant tag, the second-to-last non-blank segment
        // of relativePath is used instead: relativePath "Games/Hollow/v1.2" with fileName "v1.2"
        // yields "Hollow". With fewer than two segments the name is kept.
        var title = if (isVersionOrSubTag && parts.size >= 2) {
            parts[parts.size - 2]
        } else {
            fileName
        }

        // Clean extensions and multi-part volumes
        val extensions = listOf(".zip", ".7z", ".rar", ".tar", ".gz", ".iso", ".001", ".exe")
        // Only the first matching suffix is stripped, so "Title.tar.gz" becomes "Title.tar".
        // "Title.part01.rar" loses ".rar" here and ".part01" on the next step, giving "Title".
        for (ext in extensions) {
            if (title.endsWith(ext, ignoreCase = true)) {
                title = title.dropLast(ext.length)
                break
            }
        }
        // Remove multi-part segments like .part1, .part01, .part001
        title = title.replace(Regex("""(?i)\.part0*[0-9]+$"""), "").trim()
        // If stripping leaves nothing, as with fileName ".zip", the raw fileName is returned
        // rather than an empty title.
        return title.ifEmpty { fileName }
    }

    companion object {
        /**
         * Uses binary steps of 1024: 1536 gives "1.5 KB" and 1073741824 gives "1.00 GB". Zero and
         * negative sizes become "0 B", and Locale.ROOT keeps the decimal separator a dot.
         */
        fun formatByteSize(bytes: Long): String {
            if (bytes <= 0L) return "0 B"
            val kb = 1024.0
            val mb = kb * 1024.0
            val gb = mb * 1024.0
            val tb = gb * 1024.0

            return when {
                bytes >= tb -> String.format(java.util.Locale.ROOT, "%.2f TB", bytes / tb)
                bytes >= gb -> String.format(java.util.Locale.ROOT, "%.2f GB", bytes / gb)
                bytes >= mb -> String.format(java.util.Locale.ROOT, "%.1f MB", bytes / mb)
                bytes >= kb -> String.format(java.util.Locale.ROOT, "%.1f KB", bytes / kb)
                else -> "$bytes B"
            }
        }
    }
}
