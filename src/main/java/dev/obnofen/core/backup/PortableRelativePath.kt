/*
 * Archive path strings become PortableRelativePath values only through parse. Parse runs checks on
 * the whole path, then checks each segment in validateSegment, and the first failure throws
 * IllegalArgumentException. Callers can compare accepted paths through windowsCollisionKey.
 */
package dev.obnofen.core.backup

import java.text.Normalizer

/**
 * A manifest path that is valid on Android, Linux, macOS, Windows, and FAT/NTFS
 * case-insensitive filesystems. Segments are strict NFC, control-free, below 256
 * UTF-8 bytes, and reject “.”, “..”, trailing dots/spaces, and Windows reserved names.
 */
@JvmInline
value class PortableRelativePath private constructor(val value: String) {
    /** Stable collision key for lossy case-folding filesystems. */
    val windowsCollisionKey: String get() = value.lowercase()

    override fun toString(): String = value

    companion object {
        /**
         * Matches a letter and a colon at the start, so both "C:foo" and "c:/x" are rejected.
         */
        private val DRIVE_PATH = Regex("^[A-Za-z]:.*")
        /**
         * Stems are lowercased before lookup, so "CON" and "Lpt1" are caught; superscript COM and
         * LPT forms are reserved too.
         */
        private val RESERVED_DEVICE_NAMES = buildSet {
            addAll(listOf("con", "prn", "aux", "nul", "clock$"))
            for (index in 1..9) {
                add("com$index")
                add("lpt$index")
            }
            for (superscript in listOf('¹', '²', '³')) {
                add("com$superscript")
                add("lpt$superscript")
            }
        }

        fun parse(value: String): PortableRelativePath {
            require(value.isNotEmpty()) { "Archive path cannot be empty" }
            require('\u0000' !in value) { "Archive path cannot contain NUL" }
            require(!value.startsWith('/') && !value.startsWith('\\')) { "Archive path must be relative" }
            require(!value.startsWith("//") && !value.startsWith("\\\\")) { "UNC paths are not allowed" }
            require(!DRIVE_PATH.matches(value)) { "Drive-letter paths are not allowed" }
            require('\\' !in value) { "Archive paths must use portable '/' separators" }
            require(Normalizer.isNormalized(value, Normalizer.Form.NFC)) {
                "Archive paths must be NFC-normalized"
            }
            // The limit counts UTF-8 bytes, not chars: 2000 NFC "é" characters take 4000 bytes and
            // pass, while 2100 take 4200 and fail.
            require(value.toByteArray(Charsets.UTF_8).size <= 4096) { "Archive path is too long" }

            // Splitting "a/" or "a//b" yields an empty segment, and the next check rejects it.
            val segments = value.split('/')
            require(segments.all { it.isNotEmpty() && it != "." && it != ".." }) {
                "Archive path contains an empty, '.' or '..' segment"
            }
            segments.forEach { segment -> validateSegment(segment) }
            return PortableRelativePath(value)
        }

        private fun validateSegment(segment: String) {
            // This 255-byte cap applies per segment, on top of the 4096-byte cap for the whole
            // path.
            require(segment.toByteArray(Charsets.UTF_8).size <= 255) { "Archive path segment is too long" }
            require(segment.none { it.isISOControl() }) { "Archive path cannot contain control characters" }
            require(segment.none { it in "<>:\"|?*" }) { "Archive path contains characters invalid on Windows" }
            require(!segment.endsWith('.') && !segment.endsWith(' ')) {
                "Archive path segments cannot end with a dot or space"
            }
            // Only the text before the first dot is compared, with trailing spaces and dots
            // trimmed. So "nul .tar.gz" gives the stem "nul" and is rejected, while "nullable.txt"
            // gives "nullable" and passes.
            val deviceStem = segment.substringBefore('.').trimEnd(' ', '.').lowercase()
            require(deviceStem !in RESERVED_DEVICE_NAMES) {
                "Archive path uses a reserved Windows device name"
            }
        }
    }
}
