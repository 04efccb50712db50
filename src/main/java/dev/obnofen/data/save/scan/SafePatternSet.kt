/*
 * Pairs an optional include glob with exclude globs. A null include admits every path, and any
 * exclude match overrides the include.
 */
package dev.obnofen.data.save.scan

internal data class SafePatternSet(
    val include: SafeGlob?,
    val excludes: List<SafeGlob>,
) {
    fun includes(relativePath: String): Boolean {
        val included = include?.matches(relativePath) ?: true
        return included && excludes.none { it.matches(relativePath) }
    }

    /**
     * Consults only the excludes and ignores the include glob.
     */
    fun excluded(relativePath: String): Boolean = excludes.any { it.matches(relativePath) }

    companion object {
        fun compile(glob: String?, excludes: List<String>): SafePatternSet = SafePatternSet(
            include = glob?.let(SafeGlob::compile),
            excludes = excludes.map(SafeGlob::compile),
        )
    }
}
