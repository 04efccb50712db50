/*
 * Holds the display fields of one Game Center catalog entry, with prices already formatted as
 * strings.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.model.GameId

/**
 * Equality comes from the data class, so two entries are equal only when every field matches.
 */
data class GameCenterItemUi(
    val id: String,
    val title: String,
    val publisher: String,
    val category: String,
    val bannerColorHex: Long,
    val ratingBadge: String,
    val coverUrl: String,
    val rating: Double,
    val localGameId: GameId?,
    val genres: List<String>,
    val totalReviews: Int,
    val reviewScoreDesc: String,
    val isFree: Boolean,
    val isComingSoon: Boolean,
    val discountPercent: Int,
    val priceFormatted: String,
    val originalPriceFormatted: String,
)
