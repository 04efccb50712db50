/*
 * Fixes the slide order and the page arithmetic: automatic advance wraps around, and manual moves
 * clamp to the ends.
 */
package dev.obnofen.feature.gamecenter

object CloudBenefitsPagerModel {
    val slideOrder = listOf(
        CloudBenefitSlideId.SPACE,
        CloudBenefitSlideId.SPEED,
        CloudBenefitSlideId.RESUME,
        CloudBenefitSlideId.VERIFY,
        CloudBenefitSlideId.SAVES,
    )

    /**
     * With five slides, page 4 gives 0; mod keeps the result non-negative.
     */
    fun nextAutomaticPage(currentPage: Int): Int = (currentPage + 1).mod(slideOrder.size)
    fun moveManually(currentPage: Int, delta: Int): Int {
        // For example, page 0 with delta -1 stays 0, and page 3 with delta 5 gives 4.
        return (currentPage + delta).coerceIn(slideOrder.indices)
    }
}
