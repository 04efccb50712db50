/*
 * Holds one game's catalog record: display text, media URLs, rating and review figures, pricing,
 * language support and optional save metadata. Its source and sourceExternalId fields are what
 * toLibraryGameIdentityOrNull reads, together with gameId, to rebuild a library identity.
 */
package dev.obnofen.core.domain.catalog

/**
 * Only gameId, title and publisher must be given. Every other field defaults to an empty string,
 * zero, false, an empty list or null, so a bare entry has no source and maps to a null identity
 * unless gameId has the local prefix. Prices are whole cents.
 */
data class CatalogGameEntry(
    val gameId: String,
    val title: String,
    val publisher: String,
    val developer: String = "",
    val category: String = "",
    val summary: String = "",
    val coverUrl: String = "",
    val bannerUrl: String = "",
    val screenshotUrls: List<String> = emptyList(),
    val videoUrl: String = "",
    val rating: Double = 0.0,
    val releaseDate: String = "",
    val systemRequirements: String = "",
    val source: String = "",
    val sourceExternalId: String = "",
    val identities: List<CatalogGameIdentity> = emptyList(),
    val saveMetadata: GameSaveMetadata? = null,
    val genres: List<String> = emptyList(),
    val features: List<String> = emptyList(),
    val totalReviews: Int = 0,
    val reviewScoreDesc: String = "",
    val isFree: Boolean = false,
    val isComingSoon: Boolean = false,
    val initialPriceCents: Int = 0,
    val finalPriceCents: Int = 0,
    val discountPercent: Int = 0,
    val currency: String = "",
    val priceOverviewJson: String = "",
    val supportedLanguages: String = "",
    val languageCapabilities: List<GameLanguageCapability> = emptyList(),
)
