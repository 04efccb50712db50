/*
 * Stores each catalog entry list on the view model and publishes the categories: the built-in ones
 * first, then new ones from the entries. When no paged catalog source is set, it then asks for the
 * current page again.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.catalog.CatalogGameEntry
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CatalogEntriesCollector(
    private val viewModel: GameCenterViewModel,
) : FlowCollector<List<CatalogGameEntry>> {
    override suspend fun emit(value: List<CatalogGameEntry>) {
        viewModel.catalogEntries = value
        val categories = builtinGameCenterCategories.toMutableList()
        value.toGameCenterCategories().forEach { category ->
            val normalized = normalizeCatalogCategory(category)
            // Blank names and the generic "All", "Game" and "Games" are dropped, and duplicates
            // are found ignoring case, so "action" is skipped if "Action" is already listed.
            if (normalized.isNotBlank() &&
                !normalized.equals("All", ignoreCase = true) &&
                !normalized.equals("Game", ignoreCase = true) &&
                !normalized.equals("Games", ignoreCase = true) &&
                categories.none { existing -> existing.equals(normalized, ignoreCase = true) }
            ) {
                categories += normalized
            }
        }
        viewModel.mutableState.update { it.copy(categories = categories) }
        if (viewModel.getCatalogPage == null) {
            viewModel.refreshPage(viewModel.mutableState.value.currentPage)
        }
    }
}
