/*
 * Start-up entry point that passes the game, library, id and all container binding state holders
 * to loadContainerBindings in the same order, with no logic of its own.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi

internal suspend fun loadContainerBindingsOnStart(
    game: LibraryGame?,
    gameLibrary: CaltaniaGameLibraryPort,
    gameId: GameId,
    containerBindingOptions: MutableState<List<GameContainerBindingOptionUi>>,
    containerBindingLoading: MutableState<Boolean>,
    containerBindingCurrentContainerLabel: MutableState<String?>,
    containerBindingNotice: MutableState<String?>,
    containerBindingLoadError: MutableState<String?>,
) {
    // The game may be null here, and loadContainerBindings decides what happens in that case.
    loadContainerBindings(game, gameLibrary, gameId, containerBindingOptions, containerBindingLoading, containerBindingCurrentContainerLabel, containerBindingNotice, containerBindingLoadError)
}
