/*
 * Fills the Compose state holders of a game-detail screen from two sources and routes the back
 * action. Both loaders handle only shortcut games: for anything else they empty the options and
 * return. For shortcuts they set loading, await either the save-shortcut binding coordinator or
 * the game library's container binding read, and write each result variant into the states the
 * caller passed in. Container results go through applyContainerBindingSnapshot, which also builds
 * the display strings.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import com.caltania.winns.backup.save.OssSaveShortcutBindingCoordinator
import com.caltania.winns.backup.save.OssSaveShortcutBindingOptions
import com.caltania.winns.library.CaltaniaGameLibraryPort
import com.caltania.winns.runtime.GameContainerBindingReadResult
import com.caltania.winns.runtime.GameContainerBindingSnapshot
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi
import dev.obnofen.feature.gamedetail.SaveProfileBindingOptionUi

// Loads the save profile binding options of a shortcut into UI state.
internal suspend fun loadSaveBindingOptions(
    game: LibraryGame?,
    saveBindings: OssSaveShortcutBindingCoordinator,
    gameId: GameId,
    options: MutableState<List<SaveProfileBindingOptionUi>>,
    loading: MutableState<Boolean>,
    currentCanonicalGameId: MutableState<String?>,
    currentTitle: MutableState<String?>,
    operationError: MutableState<String?>,
    refresh: Boolean,
) {
    // A null game also fails this check, because game?.kind is then null. Only options is cleared;
    // loading, the current id, the title and any error keep their values.
    if (game?.kind != LibraryGameKind.SHORTCUT) {
        options.value = emptyList()
        return
    }
    loading.value = true
    // The refresh flag is passed on as refreshCatalog. The save loader is the only one with such a
    // flag.
    when (val state = saveBindings.loadOptions(gameId, refreshCatalog = refresh)) {
        is OssSaveShortcutBindingOptions.Ready -> {
            // This branch leaves operationError as it was, so an error from an earlier call stays
            // set.
            currentCanonicalGameId.value = state.currentCanonicalGameId
            currentTitle.value = state.currentTitle
            options.value = state.options.map {
                SaveProfileBindingOptionUi(it.canonicalGameId, it.title, it.publisher, it.compatibilityGroup, it.selected)
            }
        }
        // NotAShortcut clears the current id and title. Unavailable keeps both and only empties
        // the list.
        OssSaveShortcutBindingOptions.NotAShortcut -> {
            currentCanonicalGameId.value = null
            currentTitle.value = null
            options.value = emptyList()
        }
        is OssSaveShortcutBindingOptions.Unavailable -> {
            options.value = emptyList()
            // The coordinator's reason is shown as the error text.
            operationError.value = state.reason
        }
    }
    loading.value = false
}

/**
 * Copies the snapshot's current label and notice, then maps each option to a row. Every other
 * field is copied unchanged.
 */
internal fun applyContainerBindingSnapshot(
    currentLabel: MutableState<String?>,
    notice: MutableState<String?>,
    options: MutableState<List<GameContainerBindingOptionUi>>,
    snapshot: GameContainerBindingSnapshot,
) {
    currentLabel.value = snapshot.currentContainerLabel
    notice.value = snapshot.notice
    options.value = snapshot.options.map {
        // For example, containerId 3 named "Main" gets the label "#3 · Main". The detail joins
        // runtimeFamily and the Wine version with the same separator.
        GameContainerBindingOptionUi(
            containerId = it.containerId,
            label = "#${it.containerId} · ${it.containerName}",
            detail = "${it.runtimeFamily} · Wine ${it.wineVersion}",
            selected = it.selected,
            enabled = it.enabled,
            createsShortcut = it.createsShortcut,
            unavailableReason = it.unavailableReason,
            saveNotice = it.saveNotice,
        )
    }
}

internal suspend fun loadContainerBindings(
    game: LibraryGame?,
    gameLibrary: CaltaniaGameLibraryPort,
    gameId: GameId,
    options: MutableState<List<GameContainerBindingOptionUi>>,
    loading: MutableState<Boolean>,
    currentLabel: MutableState<String?>,
    notice: MutableState<String?>,
    operationError: MutableState<String?>,
) {
    if (game?.kind != LibraryGameKind.SHORTCUT) {
        options.value = emptyList()
        return
    }
    loading.value = true
    // This read takes no refresh option.
    when (val state = gameLibrary.readContainerBinding(gameId)) {
        is GameContainerBindingReadResult.Ready -> {
            applyContainerBindingSnapshot(currentLabel, notice, options, state.snapshot)
            // Unlike the save loader, a Ready result here clears any earlier error.
            operationError.value = null
        }
        is GameContainerBindingReadResult.Unavailable -> {
            // notice is left untouched, so a notice from a previous snapshot can still be shown
            // beside the error.
            currentLabel.value = null
            options.value = emptyList()
            operationError.value = state.reason
        }
    }
    loading.value = false
}

// Closes the topmost open dialog or panel; navigates back only when none is open.
internal fun handleBack(
    onBack: () -> Unit,
    containerBindingDialogVisible: MutableState<Boolean>,
    saveBindingDialogVisible: MutableState<Boolean>,
    selectedField: MutableState<RuntimeConfigField?>,
    optionsVisible: MutableState<Boolean>,
) {
    // The branches are checked in order, so each back press closes only the first visible layer.
    // The container dialog goes first, then the save dialog, the selected field and the options
    // panel.
    when {
        containerBindingDialogVisible.value -> containerBindingDialogVisible.value = false
        saveBindingDialogVisible.value -> saveBindingDialogVisible.value = false
        selectedField.value != null -> selectedField.value = null
        optionsVisible.value -> optionsVisible.value = false
        else -> onBack()
    }
}
