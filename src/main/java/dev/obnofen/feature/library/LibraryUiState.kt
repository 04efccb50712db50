/*
 * Holds the library screen state as an immutable value. The view model publishes it through a
 * StateFlow and replaces it with copies. The defaults describe the screen before the first
 * snapshot arrives: loading, no games, the All section, and recently played first.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.domain.GameFilter
import dev.obnofen.core.domain.GameSort
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.core.model.GameId

/**
 * LibraryViewModel.render copies the first seven properties by position, from games through
 * focusedGameId, so reordering or inserting fields in that range changes what render writes.
 */
data class LibraryUiState(
    val games: List<GameItemUi> = emptyList(),
    val groups: List<GameGroupUi> = emptyList(),
    val totalCount: Int = 0,
    val loading: Boolean = true,
    val error: String? = null,
    val recoveryFileName: String? = null,
    val focusedGameId: GameId? = null,
    val searchText: String = "",
    val section: LibrarySection = LibrarySection.All,
    val filter: GameFilter = GameFilter.ALL,
    val sort: GameSort = GameSort.RECENTLY_PLAYED,
    val descending: Boolean = true,
    val groupEditor: GroupEditorUi? = null,
    val membershipEditorGameId: GameId? = null,
    val deleteGroupConfirmation: GameGroupUi? = null,
    val operationInProgress: Boolean = false,
    val operationError: String? = null,
)
