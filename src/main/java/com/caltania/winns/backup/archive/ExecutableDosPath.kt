package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath

/** A DOS absolute executable path split into a drive letter and relative segments. */
internal class ExecutableDosPath(
    val driveLetter: Char,
    val segments: List<String>,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is ExecutableDosPath) return false
    return driveLetter == other.driveLetter && segments == other.segments
  }

  override fun hashCode(): Int = 31 * driveLetter.hashCode() + segments.hashCode()

  override fun toString(): String = "ExecutableDosPath(driveLetter=$driveLetter, segments=$segments)"

  companion object {
    private val EXECUTABLE_END = Regex("""\.(?:exe|bat|cmd|com)(?=\s|$)""", RegexOption.IGNORE_CASE)

    /**
     * Parses [value] as a single DOS path, optionally followed by arguments.
     * Returns null rather than throwing for anything that is not that shape
     * (URLs, UNC paths, missing drive, duplicate separators, traversal,
     * control characters, unbalanced quotes).
     */
    fun parse(value: String): ExecutableDosPath? {
      val trimmed = value.trim()
      if (trimmed.isEmpty()) return null
      if (trimmed.any { it.isISOControl() }) return null
      if (trimmed.contains("://")) return null

      // The executable may be quoted; anything after it is ignored.
      val executable =
          if (trimmed.startsWith('"')) {
            val closing = trimmed.indexOf('"', startIndex = 1)
            if (closing <= 1) return null
            val rest = trimmed.substring(closing + 1)
            if (rest.isNotEmpty() && !rest[0].isWhitespace()) return null
            trimmed.substring(1, closing)
          } else {
            // Without quotes, the executable ends at the EXECUTABLE_END match.
            val end = EXECUTABLE_END.find(trimmed) ?: return null
            trimmed.substring(0, end.range.last + 1)
          }
      if (executable.length < 4 || executable[1] != ':') return null
      if (executable[0] !in 'A'..'Z' && executable[0] !in 'a'..'z') return null
      val rest = executable.substring(2).replace('\\', '/')
      if (!rest.startsWith('/')) return null
      if (rest.startsWith("//")) return null // UNC path
      val segments = rest.removePrefix("/").split('/')
      if (segments.isEmpty()) return null
      if (segments.any {
            it.isEmpty() || it == "." || it == ".." || it.any { ch -> ch.isISOControl() } ||
                '/' in it || '\\' in it
          }) return null
      // Validate with the shared portable-path rules.
      runCatching { PortableRelativePath.parse(segments.joinToString("/")) }.getOrElse { return null }
      return ExecutableDosPath(executable[0].uppercaseChar(), segments)
    }
  }
}
