/*
 * Switches the container a game runs in, then refreshes the detail screen's state. The saving flag
 * blocks overlapping calls, and all message holders are cleared before binding. A rejection
 * records only its reason; a bound result updates the label, notice and options from its snapshot,
 * sets a success message and reloads configuration. The finally block clears the saving and
 * loading flags on every path.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.config.CaltaniaShortcutConfigPort
import com.caltania.winns.library.CaltaniaGameLibraryPort
import com.caltania.winns.runtime.GameContainerBindingWriteResult
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameContainerBindingOptionUi
import dev.obnofen.feature.gamedetail.GameDetailUiAction
import java.util.concurrent.CancellationException

internal suspend fun switchContainerBinding(gameLibrary: CaltaniaGameLibraryPort, gameId: GameId, action: GameDetailUiAction, containerBindingSaving: MutableState<Boolean>, containerBindingDialogVisible: MutableState<Boolean>, operationMessage: MutableState<String?>, operationError: MutableState<String?>, runtimeOperationError: MutableState<String?>, currentContainerLabel: MutableState<String?>, containerBindingNotice: MutableState<String?>, containerBindingOptions: MutableState<List<GameContainerBindingOptionUi>>, configLoading: MutableState<Boolean>, game: LibraryGame?, shortcutConfigs: CaltaniaShortcutConfigPort, containerConfigs: CaltaniaContainerConfigPort, config: MutableState<RuntimeConfigSnapshot?>) {
    // A call made while a save is in progress returns at once, so repeated selections cannot start
    // parallel writes.
    if (containerBindingSaving.value) {
        return
    }
    containerBindingSaving.value = true
    containerBindingDialogVisible.value = false
    operationMessage.value = null
    operationError.value = null
    runtimeOperationError.value = null
    try {
        val bindingAction = action as GameDetailUiAction.ContainerBindingSelected
        val result = gameLibrary.bindContainer(gameId, bindingAction.containerId)
        // Returning here still runs the finally block, so the saving flag is reset after a
        // rejection.
        if (result is GameContainerBindingWriteResult.Rejected) {
            operationError.value = result.reason
            return
        }
        // Any result other than Rejected is treated as Bound; another variant would throw and be
        // reported by the general catch.
        val bound = result as GameContainerBindingWriteResult.Bound
        applyContainerBindingSnapshot(currentContainerLabel, containerBindingNotice, containerBindingOptions, bound.snapshot)
        containerBindingDialogVisible.value = false
        // The message differs only in whether the binding also created a shortcut.
        operationMessage.value = if (bound.shortcutCreated) {
                    "已创建游戏快捷方式并切换运行电脑；未迁移存档"
                } else {
                    "已切换运行电脑；未迁移存档"
                }
        // The finally block forces this back to false once loadConfiguration returns or throws.
        configLoading.value = true
        loadConfiguration(game, shortcutConfigs, gameId, gameLibrary, containerConfigs, config, operationError, configLoading)
    } catch (e: CancellationException) {
        throw e
    } catch (error: Exception) {
        // A null or blank exception message falls back to a fixed retry prompt.
        operationError.value = error.message?.takeIf { it.isNotBlank() } ?: "切换运行电脑失败，请重试"
    } finally {
        containerBindingSaving.value = false
        configLoading.value = false
    }
}
