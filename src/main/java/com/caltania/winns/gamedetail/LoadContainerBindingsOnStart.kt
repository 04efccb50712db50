package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.feature.gamedetail.ContainerBindingOptionUi

/**
 * Unlike the save-binding start loader, game may be null here. Arguments pass unchanged to
 * loadContainerBindings with no extra flag.
 */
internal suspend fun loadContainerBindingsOnStart(
    game: LibraryGame?,
    gameLibrary: CaltaniaGameLibraryPort,
    appCanonicalGameId: String,
    containerBindingOptions: MutableState<List<ContainerBindingOptionUi>>,
    containerBindingLoading: MutableState<Boolean>,
    containerBindingCurrentContainerLabel: MutableState<String?>,
    containerBindingNotice: MutableState<String?>,
    containerBindingLoadError: MutableState<String?>,
) {
    loadContainerBindings(game, gameLibrary, appCanonicalGameId, containerBindingOptions, containerBindingLoading, containerBindingCurrentContainerLabel, containerBindingNotice, containerBindingLoadError)
}
