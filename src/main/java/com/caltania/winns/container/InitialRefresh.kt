/*
 * Starts the first load of the container screen. It clears the info message and the error state,
 * then hands every state holder to refresh.
 */
package com.caltania.winns.container

import androidx.compose.runtime.MutableState

import com.caltania.winns.config.CaltaniaContainerConfigPort

import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.feature.containers.ContainerSummaryUi

/**
 * The receiver is the error state. It is passed on to refresh as its error holder.
 */
internal suspend fun MutableState<String?>.initialRefresh(
    message: MutableState<String?>,
    selectedContainerId: MutableState<Int?>,
    containers: MutableState<List<ContainerSummaryUi>>,
    loading: MutableState<Boolean>,
    inventory: CaltaniaContainerInventory,
    configs: CaltaniaContainerConfigPort,
    configLoading: MutableState<Boolean>,
    selectedField: MutableState<RuntimeConfigField?>,
    config: MutableState<RuntimeConfigSnapshot?>,
) {
    message.value = null
    // Clears this receiver, the error, so no stale error shows while refresh runs.
    value = null
    refresh(
        selectedContainerId = selectedContainerId,
        containers = containers,
        loading = loading,
        inventory = inventory,
        configs = configs,
        configLoading = configLoading,
        selectedField = selectedField,
        config = config,
        error = this,
    )
}
