/*
 * Pairs a match method with a score in basis points, which must lie in 0..10,000.
 */
package dev.obnofen.core.domain.catalog

data class RunProfileMatch(
    val method: RunProfileMatchMethod,
    private val scoreBasisPoints: Int,
    private val sourceTitle: String?,
) {
    init {
        require(scoreBasisPoints in 0..10_000)
    }
}
