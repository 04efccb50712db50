/*
 * Defines the closed set of user inputs the library screen can emit: data objects for events that
 * carry nothing, and data classes carrying the search text, chosen section, sort, filter, game id,
 * group id or group-name text. Because the interface is sealed, a `when` over it can be
 * exhaustive, so adding a variant makes every such handler deal with it.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.domain.GameFilter
import dev.obnofen.core.domain.GameSort
import dev.obnofen.core.domain.LibrarySection
import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId

sealed interface LibraryUiAction {
    data object ImportRequested : LibraryUiAction
    data object SettingsRequested : LibraryUiAction
    data object Back : LibraryUiAction
    data object ErrorDismissed : LibraryUiAction
    data class SearchChanged(val value: String) : LibraryUiAction
    data class SectionSelected(val section: LibrarySection) : LibraryUiAction
    data class SortSelected(val sort: GameSort) : LibraryUiAction
    data object SortDirectionToggled : LibraryUiAction
    data class FilterSelected(val filter: GameFilter) : LibraryUiAction
    data class GameFocused(val id: GameId) : LibraryUiAction
    data class GameSelected(val id: GameId) : LibraryUiAction
    /**
     * The direction is a plain Int, and this type puts no range or sign limit on it.
     */
    data class GroupMoved(val direction: Int) : LibraryUiAction
    /**
     * This action acts on the currently focused game, so it carries no id, unlike GameSelected.
     */
    data object FavoriteFocusedToggled : LibraryUiAction
    data object FocusedGameMembershipToggled : LibraryUiAction
    data object MembershipEditorRequested : LibraryUiAction
    data object MembershipEditorDismissed : LibraryUiAction
    data object GroupCreateRequested : LibraryUiAction
    data object GroupRenameRequested : LibraryUiAction
    data object GroupDeleteRequested : LibraryUiAction
    data class GroupNameChanged(val value: String) : LibraryUiAction
    data object GroupEditorConfirmed : LibraryUiAction
    data object GroupEditorDismissed : LibraryUiAction
    data object GroupDeleteConfirmed : LibraryUiAction
    data object GroupDeleteDismissed : LibraryUiAction
    data class MembershipToggled(val groupId: GameGroupId) : LibraryUiAction
}
