/*
 * Loads one catalog page for the given state. It marks loading, turns the selected category into
 * backend category or sort values, and calls the paged source. It then stores the raw entries and
 * the mapped items. On failure it falls back to the legacy refresh if catalog entries are held,
 * and otherwise records the error message.
 */
package dev.obnofen.feature.gamecenter

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun GameCenterViewModel.loadPage(
    current: GameCenterUiState,
    targetPage: Int,
) {
    val trimmedQuery = current.searchQuery.trim()
    val selectedCategory = current.selectedCategory
    mutableState.update { it.copy(isLoading = true, error = null) }
    
    // Built-in categories become sort keys with no category filter, and any other name is sent as
    // the category with no sort; for example, "Specials" gives null to "specials".
    val (catBackend, sortBackend) = when {
        selectedCategory.equals("All", ignoreCase = true) -> null to "default"
        selectedCategory.equals("Top Sellers", ignoreCase = true) -> null to "top_sellers"
        selectedCategory.equals("Specials", ignoreCase = true) -> null to "specials"
        selectedCategory.equals("Upcoming", ignoreCase = true) -> null to "newest"
        else -> selectedCategory to null
    }
    val searchBackend = trimmedQuery.ifBlank { null }
    try {
        // The non-null assertion requires getCatalogPage to be set before this runs.
        val page = getCatalogPage!!.invoke(
            page = targetPage,
            pageSize = current.pageSize,
            category = catBackend,
            query = searchBackend,
            sort = sortBackend,
        )
        currentPageEntries = page.entries
        val items = page.entries.map { entry -> entry.toGameCenterItemUi(localGames) }
        
        mutableState.update {
            it.copy(
                isLoading = false,
                currentPage = page.page,
                totalItems = page.total,
                items = items,
            )
        }
    } catch (cancelled: CancellationException) {
        // A newer load cancelled this one, which must not overwrite the newer page.
        throw cancelled
    } catch (throwable: Exception) {
        if (catalogEntries.isNotEmpty()) {
            refreshPageLegacy(targetPage)
        } else {
            mutableState.update {
                it.copy(
                    isLoading = false,
                    error = throwable.message ?: throwable.toString(),
                )
            }
        }
    }
}
