/*
 * Loads one catalog entry by game id, lists all stored entries, or saves one.
 */
package dev.obnofen.data.catalog

import dev.obnofen.core.domain.catalog.CatalogGameEntry

interface GameMetadataStore {
    fun load(gameId: String): CatalogGameEntry?
    fun loadAll(): List<CatalogGameEntry>
    fun save(entry: CatalogGameEntry)
}
