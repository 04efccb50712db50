/*
 * Switches the selected container and loads its configuration. The texts are cleared only when the
 * selection actually changes.
 */
package com.caltania.winns.container

import androidx.compose.runtime.MutableState

import com.caltania.winns.config.CaltaniaContainerConfigPort

import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.feature.containers.ContainerManagementUiAction

internal suspend fun ContainerManagementUiAction.SelectContainer.selectContainer(
    selectedContainerId: MutableState<Int?>,
    message: MutableState<String?>,
    error: MutableState<String?>,
    configs: CaltaniaContainerConfigPort,
    configLoading: MutableState<Boolean>,
    selectedField: MutableState<RuntimeConfigField?>,
    config: MutableState<RuntimeConfigSnapshot?>,
) {
    // Selecting the container that is already selected returns here, so its configuration is not
    // reloaded and the message and error texts stay as they were.
    if (selectedContainerId.value == containerId) return
    selectedContainerId.value = this.containerId
    message.value = null
    error.value = null
    // The new id is written to the selection state before this call, so the state already names
    // the container whose configuration is being loaded.
    loadConfiguration(
        configs = configs,
        configLoading = configLoading,
        selectedField = selectedField,
        config = config,
        error = error,
        containerId = this.containerId,
    )
}
