/*
 * Immutable snapshot of the home screen, with nullable error and focus fields.
 */
package dev.obnofen.feature.home

import dev.obnofen.core.model.GameId

data class HomeUiState(
  val games: List<HomeGameUi>,
  val loading: Boolean,
  val libraryError: String?,
  val focusedGameId: GameId?,
  val controllerCount: Int,
)
