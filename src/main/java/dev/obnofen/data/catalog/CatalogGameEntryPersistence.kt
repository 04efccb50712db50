/*
 * Flattens a catalog game entry into a string-keyed map for JSON persistence, copying each field
 * under its property name. Nested identities become a list of small maps, and save metadata is
 * reduced to its raw fields, so the result holds only maps, lists and scalar values.
 */
package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.CatalogGameEntry

fun CatalogGameEntry.toPersistedMap(): Map<String, Any?> = buildMap {
    put("gameId", gameId)
    put("title", title)
    put("publisher", publisher)
    put("developer", developer)
    put("category", category)
    put("summary", summary)
    put("coverUrl", coverUrl)
    put("bannerUrl", bannerUrl)
    put("screenshotUrls", screenshotUrls)
    put("videoUrl", videoUrl)
    put("rating", rating)
    put("releaseDate", releaseDate)
    put("systemRequirements", systemRequirements)
    put("source", source)
    put("sourceExternalId", sourceExternalId)
    put("identities", identities.map { identity ->
        buildMap<String, Any?> {
            put("provider", identity.provider)
            put("externalId", identity.externalId)
            // Edition is written only when present, so a null edition leaves the key out, unlike
            // the other fields, whose nulls are stored as null values.
            identity.edition?.let { put("edition", it) }
        }
    })
    put("saveMetadata", saveMetadata?.rawFields)
    put("genres", genres)
    put("features", features)
    put("totalReviews", totalReviews)
    put("reviewScoreDesc", reviewScoreDesc)
    put("isFree", isFree)
    put("isComingSoon", isComingSoon)
    put("initialPriceCents", initialPriceCents)
    put("finalPriceCents", finalPriceCents)
    put("discountPercent", discountPercent)
    put("currency", currency)
    put("priceOverviewJson", priceOverviewJson)
    put("supportedLanguages", supportedLanguages)
}
