/*
 * Passes a game-detail route's container-binding state holders to loadContainerBindings, renaming
 * the route's parameters onto that loader's options, loading, currentLabel and notice arguments.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState

import com.caltania.winns.library.CaltaniaGameLibraryPort

import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi

internal suspend fun containerBindingsLoadFromRoute(
    game: LibraryGame,
    gameLibrary: CaltaniaGameLibraryPort,
    gameId: GameId,
    containerBindingOptions: MutableState<List<GameContainerBindingOptionUi>>,
    containerBindingLoading: MutableState<Boolean>,
    currentContainerLabel: MutableState<String?>,
    containerBindingNotice: MutableState<String?>,
    operationError: MutableState<String?>,
) {
    // This wrapper writes none of the holders itself, so any updates to them come from
    // loadContainerBindings.
    loadContainerBindings(
        game = game,
        gameLibrary = gameLibrary,
        gameId = gameId,
        options = containerBindingOptions,
        loading = containerBindingLoading,
        currentLabel = currentContainerLabel,
        notice = containerBindingNotice,
        operationError = operationError,
    )
}
