/*
 * Catalog failure categories; only PROVIDER carries a provider failure.
 */
package dev.obnofen.data.transfer

enum class GameArchiveCatalogFailureCode {
    INVALID_CAPABILITY,
    PROVIDER,
    LIMIT_EXCEEDED,
    INCONSISTENT_LISTING,
}
