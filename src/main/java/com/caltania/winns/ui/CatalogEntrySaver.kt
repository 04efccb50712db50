/*
 * Persists one catalog game entry through an optional repository.
 */
package com.caltania.winns.ui

private class CatalogEntrySaver(
    private val catalogRepository: dev.obnofen.core.domain.catalog.CatalogRepository?,
    private val metadataEntry: dev.obnofen.core.domain.catalog.CatalogGameEntry,
) {
    suspend fun save() {
        // Any failure from the save is caught and dropped.
        runCatching {
            catalogRepository?.saveCatalogEntry(metadataEntry)
        }
    }
}
