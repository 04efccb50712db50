package dev.obnofen.feature.library

import dev.obnofen.core.domain.GameLibraryQuery
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.core.model.GameGroupId

/**
 * The search text comes in as a parameter rather than from searchText, so the caller chooses which
 * text gets queried.
 */
private fun LibraryUiState.query(search: String): GameLibraryQuery = GameLibraryQuery(
    search = search,
    section = section,
    filter = filter,
    sort = sort,
    descending = descending,
)

// The group matching the selected section, or null when no group section is selected.
private fun LibraryUiState.currentGroup(): GameGroupUi? {
    (section as? LibrarySection.Group)?.id?.let { groupId: GameGroupId ->
        return groups.firstOrNull { it.id == groupId }
    }
    // Also reached when the selected group's id is not in groups.
    return null
}
