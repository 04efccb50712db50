/*
 * Orders items by total review count, most first, by swapping the compared arguments.
 */
package dev.obnofen.feature.gamecenter

class TotalReviewsDescending : Comparator<GameCenterItemUi> {
    override fun compare(
        left: GameCenterItemUi,
        right: GameCenterItemUi,
    ): Int = compareValues(right.totalReviews, left.totalReviews)
}
