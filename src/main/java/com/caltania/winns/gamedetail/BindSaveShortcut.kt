/*
 * Runs the save-profile bind chosen in the game detail screen and writes the result into
 * caller-owned Compose state. A busy flag guards entry and is cleared in finally, so neither a
 * rejected bind nor an exception leaves the screen stuck in saving.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import com.caltania.winns.backup.save.OssSaveShortcutBindResult
import com.caltania.winns.backup.save.OssSaveShortcutBindingCoordinator
import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameDetailUiAction
import dev.obnofen.feature.gamedetail.SaveProfileBindingOptionUi

internal suspend fun bindSaveShortcut(
    coordinator: OssSaveShortcutBindingCoordinator,
    gameId: GameId,
    action: GameDetailUiAction.SaveBindingSelected,
    gameLibrary: CaltaniaGameLibraryPort,
    saveBindingSaving: MutableState<Boolean>,
    saveBindingActionError: MutableState<String?>,
    saveBindingCurrentCanonicalGameId: MutableState<String?>,
    saveBindingCurrentTitle: MutableState<String?>,
    saveBindingOptions: MutableState<List<SaveProfileBindingOptionUi>>,
    saveBindingDialogVisible: MutableState<Boolean>,
    saveBindingSuccessMessage: MutableState<String?>,
) {
    // A second selection made while a bind is in flight is dropped, so only one coordinator.bind
    // call runs at a time.
    if (saveBindingSaving.value) return
    saveBindingSaving.value = true
    try {
    saveBindingActionError.value = null
    when (val result = coordinator.bind(gameId, action.canonicalGameId)) {
        is OssSaveShortcutBindResult.Bound -> {
            saveBindingCurrentCanonicalGameId.value = result.option.canonicalGameId
            saveBindingCurrentTitle.value = result.option.title
            // Only options whose id matches the bound one stay selected: with options A, B and C
            // and B bound, only B gets selected = true.
            saveBindingOptions.value = saveBindingOptions.value.map { it.copy(selected = it.canonicalGameId == result.option.canonicalGameId) }
            saveBindingDialogVisible.value = false
            saveBindingSuccessMessage.value = "云存档资料已绑定并通过本机候选校验"
            gameLibrary.refresh()
        }
        is OssSaveShortcutBindResult.Rejected -> {
            // On rejection the dialog stays open and the current binding and options are left
            // unchanged. Only the reason is shown.
            saveBindingActionError.value = result.reason
        }
    }
    } finally {
        saveBindingSaving.value = false
    }
}
