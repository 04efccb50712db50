package dev.obnofen.feature.gamecenter

import dev.obnofen.core.model.GameId

/**
 * Every event the Game Center screens send to GameCenterViewModel.onAction.
 */
sealed interface GameCenterUiAction {
    data object BackClicked : GameCenterUiAction
    data object SearchRequested : GameCenterUiAction
    data class SearchQueryChanged(val query: String) : GameCenterUiAction
    data class NavigationFocused(val key: String) : GameCenterUiAction
    data class NavigationGroupToggled(val group: GameCenterNavigationGroup) : GameCenterUiAction
    data class CategorySelected(val category: String) : GameCenterUiAction
    data object UploadedGamesSelected : GameCenterUiAction
    data object BaiduSelfStoredSelected : GameCenterUiAction
    data class ConfigurePageSize(val pageSize: Int) : GameCenterUiAction
    data class PageRequested(val page: Int) : GameCenterUiAction
    data class GameFocused(val id: String) : GameCenterUiAction
    data class ItemClicked(val id: String) : GameCenterUiAction
    data object PrimaryActionClicked : GameCenterUiAction
    data class ImportProfileClicked(val profile: GameCenterContainerProfileUi) : GameCenterUiAction
    data object RefreshUploadedGames : GameCenterUiAction
    data class UploadedGameFocused(val gameId: GameId) : GameCenterUiAction
    data class OpenCloudGame(val gameId: GameId? = null) : GameCenterUiAction
    data object OpenMembership : GameCenterUiAction
    data object OpenCloudLogin : GameCenterUiAction
    // Keys of the uploaded-games layout that the view model leaves unhandled.
    data object FocusNext : GameCenterUiAction
    data object FocusPrevious : GameCenterUiAction
    data object OpenSettings : GameCenterUiAction
}
