/*
 * Start-up entry point that passes the game, coordinator, id and save binding state holders to
 * loadSaveBindingOptions, with no logic of its own.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import com.caltania.winns.backup.save.OssSaveShortcutBindingCoordinator
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.SaveProfileBindingOptionUi

internal suspend fun loadSaveBindingOptionsOnStart(
    game: LibraryGame,
    saveShortcutBindingCoordinator: OssSaveShortcutBindingCoordinator,
    gameId: GameId,
    saveBindingOptions: MutableState<List<SaveProfileBindingOptionUi>>,
    saveBindingLoading: MutableState<Boolean>,
    saveBindingCurrentCanonicalGameId: MutableState<String?>,
    saveBindingCurrentTitle: MutableState<String?>,
    saveBindingLoadError: MutableState<String?>,
) {
    // The trailing true is the only argument not taken from this function's parameters. Unlike the
    // container loader, this path requires a non-null game.
    loadSaveBindingOptions(game, saveShortcutBindingCoordinator, gameId, saveBindingOptions, saveBindingLoading, saveBindingCurrentCanonicalGameId, saveBindingCurrentTitle, saveBindingLoadError, true)
}
