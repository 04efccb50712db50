/*
 * Maps archive file names to a format and a display label, chosen case-insensitively by suffix.
 */
package dev.obnofen.core.domain

enum class ArchiveFormat(val displayName: String, private val extensions: List<String>) {
    ZIP("ZIP 压缩包", listOf("zip")),
    RAR("RAR 压缩包", listOf("rar")),
    SEVEN_Z("7-Zip 压缩包", listOf("7z")),
    TAR("TAR 归档", listOf("tar", "tar.gz", "tgz")),
    UNKNOWN("压缩文件", emptyList()),
    ;

    companion object {
        /**
         * Branches are tested in order, so the first match wins: "a.zip.rar" gives ZIP because it
         * contains ".zip.".
         */
        fun fromFileName(fileName: String): ArchiveFormat {
            val lower = fileName.lowercase()
            return when {
                // The ".zip." test also catches split volumes such as "x.zip.001".
                lower.endsWith(".zip") || lower.contains(".zip.") -> ZIP
                // Numbered volumes like "data.r05" match the two-digit regex; "game.part1.rar"
                // matches by its suffix.
                lower.endsWith(".rar") || lower.contains(".part") && lower.endsWith(".rar") || lower.matches(Regex(".*\\.r\\d{2}$")) -> RAR
                lower.endsWith(".7z") || lower.contains(".7z.") -> SEVEN_Z
                // If no suffix matches, the result is UNKNOWN.
                lower.endsWith(".tar") || lower.endsWith(".tar.gz") || lower.endsWith(".tgz") -> TAR
                else -> UNKNOWN
            }
        }
    }
}
