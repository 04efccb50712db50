/*
 * Turns a user-supplied glob into a case-insensitive anchored regex that tests portable relative
 * paths. compile first rejects lengths outside 1..1024, NUL, backslashes, leading slashes,
 * bracket, brace and colon syntax, control characters and empty, "." or ".." segments. It then
 * translates the remaining characters one at a time. The private constructor means every instance
 * comes from compile.
 */
package dev.obnofen.data.save.scan

internal class SafeGlob private constructor(
    private val regex: Regex,
) {
    fun matches(portableRelativePath: String): Boolean = regex.matches(portableRelativePath)

    companion object {
        fun compile(raw: String): SafeGlob {
            require(raw.length in 1..1024) { "Glob length is invalid" }
            require(
                '\u0000' !in raw &&
                    '\\' !in raw &&
                    !raw.startsWith('/'),
            ) { "Glob path is unsafe" }
            require(
                raw.none { it in "[]{}:" || it.isISOControl() },
            ) { "Unsupported glob syntax" }
            // Splitting on '/' yields empty segments, so "a//b" and "saves/" are rejected along
            // with traversal segments.
            require(
                raw.split('/').all {
                    it.isNotEmpty() && it != "." && it != ".."
                },
            ) { "Glob contains an unsafe path segment" }
            // Translate the glob into an anchored regex: "**/" matches any directory prefix,
            // "**" anything, "*" and "?" stay within one path segment.
            val pattern = buildString {
                append('^')
                var index = 0
                while (index < raw.length) {
                    when (val character = raw[index]) {
                        '*' -> {
                            if (index + 1 < raw.length && raw[index + 1] == '*') {
                                val slash = index + 2 < raw.length && raw[index + 2] == '/'
                                if (slash) {
                                    append("(?:.*/)?")
                                    index += 3
                                } else {
                                    append(".*")
                                    index += 2
                                }
                            } else {
                                append("[^/]*")
                                index += 1
                            }
                        }

                        '?' -> {
                            append("[^/]")
                            index += 1
                        }

                        else -> {
                            // Bracket and brace characters were rejected above, and wildcards are
                            // translated, so escaping these is enough to keep every other
                            // character literal.
                            if (character in ".^$+()|-") append('\\')
                            append(character)
                            index += 1
                        }
                    }
                }
                append('$')
            }
            // Matching ignores case, so "*.dat" also accepts "SAVE.DAT".
            return SafeGlob(pattern.toRegex(RegexOption.IGNORE_CASE))
        }
    }
}
