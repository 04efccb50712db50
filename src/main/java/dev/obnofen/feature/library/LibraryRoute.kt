/*
 * Binds the library screen to its view model: state flows into LibraryScreen, user actions go back
 * through onAction, and one-off effects become the navigation callbacks.
 */
package dev.obnofen.feature.library

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.model.GameId

@Composable
fun LibraryRoute(
  gameLibrary: GameLibraryPort,
  onOpenGame: (GameId) -> Unit,
  onOpenImport: () -> Unit,
  onOpenSettings: () -> Unit,
  onOpenHome: () -> Unit,
) {
  // The factory is used only when the store has no LibraryViewModel yet, so a different gameLibrary
  // passed later is ignored.
  val viewModel: LibraryViewModel = viewModel(factory = LibraryViewModel.Factory(gameLibrary))
  val state = viewModel.state.collectAsStateWithLifecycle().value
  // Keyed on the view model, this collector starts once per instance and stops when the route
  // leaves composition.
  LaunchedEffect(viewModel) {
    viewModel.effects.collect { effect ->
      when (effect) {
        is LibraryUiEffect.OpenGame -> onOpenGame(effect.id)
        LibraryUiEffect.OpenImport -> onOpenImport()
        LibraryUiEffect.OpenSettings -> onOpenSettings()
        LibraryUiEffect.NavigateBack -> onOpenHome()
      }
    }
  }
  // System back is sent to the view model as an action rather than handled by default.
  BackHandler { viewModel.onAction(LibraryUiAction.Back) }
  LibraryScreen(state = state, onAction = viewModel::onAction)
}
