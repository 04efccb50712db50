/*
 * Lists the events the home screen sends: data objects for requests with no arguments, and data
 * classes carrying the GameId of the game concerned.
 */
package dev.obnofen.feature.home

import dev.obnofen.core.model.GameId

sealed interface HomeUiAction {
  data object AccountRequested : HomeUiAction

  data object SettingsRequested : HomeUiAction

  data object GameCenterRequested : HomeUiAction

  data object ControllersRequested : HomeUiAction

  data object CapturesRequested : HomeUiAction

  data object CloudLibraryRequested : HomeUiAction

  data object AllGamesRequested : HomeUiAction

  data object ImportRequested : HomeUiAction

  data object ExitRequested : HomeUiAction

  /**
   * Focus, selection and options are separate events for the same GameId.
   */
  data class GameFocused(val id: GameId) : HomeUiAction

  data class GameSelected(val id: GameId) : HomeUiAction

  data class GameOptionsRequested(val id: GameId) : HomeUiAction
}
