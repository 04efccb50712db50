package dev.obnofen.core.domain

/**
 * The defaults mean no crop and no masked cells, and they always pass valid().
 */
data class SupportImageEdits(
    val cropTop: Int = 0,
    val cropBottom: Int = 0,
    val cropLeft: Int = 0,
    val cropRight: Int = 0,
    val maskedCells: Set<Int> = emptySet(),
) {
    // Crop values must lie in 0..30 and masked cell indices in 0..8.
    fun valid(): Boolean =
        listOf(cropTop, cropBottom, cropLeft, cropRight).all { it in 0..30 } &&
            maskedCells.all { it in 0..8 }
}
