/*
 * Holds the display data for one game's detail screen as an immutable value; only id, title,
 * publisher, category, summary and state must be passed, while every other field defaults to an
 * empty string, zero, false, null or an empty list.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.model.GameId

/**
 * Being a data class, equality and copy cover every field, so changing one field via copy yields
 * an unequal new value; release date and prices are plain strings, so no formatting happens here.
 */
data class GameCenterDetailUi(
    val id: String,
    val title: String,
    val publisher: String,
    val category: String,
    val summary: String,
    val state: GameCenterDetailState,
    val releaseDate: String = "",
    val requiredStorage: String = "",
    val supportedLanguages: String = "",
    val ratingBadge: String = "",
    val ratingDescription: String = "",
    val coverUrl: String = "",
    val bannerUrl: String = "",
    val screenshotUrls: List<String> = emptyList(),
    val videoPosterUrl: String = "",
    val videoUrl: String = "",
    val rating: Double = 0.0,
    val localGameId: GameId? = null,
    val genres: List<String> = emptyList(),
    val features: List<String> = emptyList(),
    val totalReviews: Int = 0,
    val reviewScoreDesc: String = "",
    val isFree: Boolean = false,
    val isComingSoon: Boolean = false,
    val discountPercent: Int = 0,
    val priceFormatted: String = "",
    val originalPriceFormatted: String = "",
    val saveType: String = "",
    val savePath: String = "",
    val containerProfiles: List<GameCenterContainerProfileUi> = emptyList(),
)
