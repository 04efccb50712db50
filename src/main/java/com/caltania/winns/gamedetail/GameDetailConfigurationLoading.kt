/*
 * Loads and saves the runtime configuration of a library game, routing by its kind: shortcuts use
 * the shortcut config port, while container desktops first resolve a container id through the
 * library. Results go into caller-owned Compose state holders for the snapshot, error, message and
 * busy flags. A failed load clears the snapshot, while a failed save keeps the last one.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.config.CaltaniaShortcutConfigPort
import com.caltania.winns.library.CaltaniaGameLibraryPort
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigMutation
import dev.obnofen.core.domain.RuntimeConfigReadResult
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.domain.RuntimeConfigWriteResult
import dev.obnofen.core.domain.isContainerCreationOnly
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Reads the runtime configuration of the selected shortcut or container desktop.
// Without a selected game nothing is loaded and the loading state is left as it is.
suspend fun loadConfiguration(
    game: LibraryGame?,
    shortcutConfigs: CaltaniaShortcutConfigPort,
    gameId: GameId,
    gameLibrary: CaltaniaGameLibraryPort,
    containerConfigs: CaltaniaContainerConfigPort,
    config: MutableState<RuntimeConfigSnapshot?>,
    operationError: MutableState<String?>,
    configLoading: MutableState<Boolean>,
) {
    val result = when (game?.kind) {
        LibraryGameKind.SHORTCUT -> shortcutConfigs.read(gameId)
        // An unresolved container id becomes an Unavailable result with a fixed reason, so it
        // takes the same failure branch as a port failure.
        LibraryGameKind.CONTAINER_DESKTOP -> gameLibrary.containerId(gameId)?.let { containerId ->
            containerConfigs.read(containerId)
        } ?: RuntimeConfigReadResult.Unavailable("找不到所选容器")
        // Returning here skips the loading-flag reset at the end.
        null -> return
    }
    when (result) {
        is RuntimeConfigReadResult.Ready -> {
            setConfig(config, result.snapshot)
            setOperationError(operationError, null)
        }
        is RuntimeConfigReadResult.Unavailable -> {
            // The snapshot is cleared so no stale values appear beside the failure reason.
            setConfig(config, null)
            setOperationError(operationError, result.reason)
        }
    }
    setConfigLoading(configLoading, false)
}

/**
 * Launches the save in the given scope and returns at once; the outcome reaches the caller only
 * through the state holders.
 */
internal fun updateConfiguration(
    scope: CoroutineScope,
    selectedField: MutableState<RuntimeConfigField?>,
    operationError: MutableState<String?>,
    game: LibraryGame?,
    shortcutConfigs: CaltaniaShortcutConfigPort,
    gameId: GameId,
    gameLibrary: CaltaniaGameLibraryPort,
    configSaving: MutableState<Boolean>,
    containerConfigs: CaltaniaContainerConfigPort,
    config: MutableState<RuntimeConfigSnapshot?>,
    operationMessage: MutableState<String?>,
    mutation: RuntimeConfigMutation,
    keepEditorOpen: Boolean,
) {
    // Creation-only fields are refused before any coroutine starts, so the saving flag is never
    // raised and no port is called.
    if (mutation.field.isContainerCreationOnly) {
        setSelectedField(selectedField, null)
        setOperationError(operationError, "运行架构和 Wine 版本只能在新建容器时选择")
        return
    }
    scope.launch {
        setConfigSaving(configSaving, true)
        setOperationError(operationError, null)
        if (!keepEditorOpen) setSelectedField(selectedField, null)
        when (val result = when (game?.kind) {
            LibraryGameKind.SHORTCUT -> shortcutConfigs.update(gameId, mutation)
            LibraryGameKind.CONTAINER_DESKTOP -> gameLibrary.containerId(gameId)?.let { containerId ->
                containerConfigs.update(containerId, mutation)
            } ?: RuntimeConfigWriteResult.Rejected("找不到所选容器")
            // Unlike loading, a missing game is reported as a rejection, so the saving flag is
            // still reset below.
            null -> RuntimeConfigWriteResult.Rejected("所选项目已不存在")
        }) {
            is RuntimeConfigWriteResult.Updated -> {
                setConfig(config, result.snapshot)
                setOperationMessage(operationMessage, result.notice)
                // The library is refreshed only after a successful write.
                gameLibrary.refresh()
            }
            is RuntimeConfigWriteResult.Rejected -> {
                // The config keeps its previous snapshot, so the last known values stay shown.
                setOperationError(operationError, result.reason)
            }
        }
        setConfigSaving(configSaving, false)
    }
}
