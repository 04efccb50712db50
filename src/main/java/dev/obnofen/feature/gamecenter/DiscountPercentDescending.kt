/*
 * Orders items by discount percent, largest first, by swapping the compared arguments.
 */
package dev.obnofen.feature.gamecenter

class DiscountPercentDescending : Comparator<GameCenterItemUi> {
    override fun compare(
        left: GameCenterItemUi,
        right: GameCenterItemUi,
    ): Int = compareValues(right.discountPercent, left.discountPercent)
}
