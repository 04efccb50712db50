/*
 * Lists every user intent the home screen can emit; because the interface is sealed, an exhaustive
 * when over it must handle each action.
 */
package com.caltania.winns.home

sealed interface WinNsHomeUiAction {
  /**
   * Moving focus and selecting a target are separate actions, each carrying the same kind of
   * target id.
   */
  data class TargetFocused(val id: String) : WinNsHomeUiAction

  data class TargetSelected(val id: String) : WinNsHomeUiAction

  /**
   * gameId is nullable, so a handler must accept an options request that carries only the target
   * id.
   */
  data class TargetOptionsRequested(val id: String, val gameId: String?) : WinNsHomeUiAction

  data object AccountRequested : WinNsHomeUiAction

  data object MyPcRequested : WinNsHomeUiAction

  data object LibraryRequested : WinNsHomeUiAction

  data object GameCenterRequested : WinNsHomeUiAction

  data object CloudLibraryRequested : WinNsHomeUiAction

  data object SettingsRequested : WinNsHomeUiAction

  data object AdvancedManagementRequested : WinNsHomeUiAction

  data object ControllersRequested : WinNsHomeUiAction

  data object CapturesRequested : WinNsHomeUiAction

  data object ImportRequested : WinNsHomeUiAction

  data object CreateDefaultTargetRequested : WinNsHomeUiAction

  data object RefreshRequested : WinNsHomeUiAction

  data object ExitRequested : WinNsHomeUiAction
}
