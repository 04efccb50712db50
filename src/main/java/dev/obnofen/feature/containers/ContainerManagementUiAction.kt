/*
 * A closed set of actions: data-free objects, plus data classes that carry a container id or a
 * config field with new values. Because the interface is sealed, a when over it can list every
 * case and needs no else branch.
 */
package dev.obnofen.feature.containers

import dev.obnofen.core.domain.RuntimeConfigField

sealed interface ContainerManagementUiAction {
    data object Refresh : ContainerManagementUiAction
    data object LaunchDesktop : ContainerManagementUiAction
    data object OpenLegacyManager : ContainerManagementUiAction
    data object OpenLegacyContainerDetail : ContainerManagementUiAction
    data object Back : ContainerManagementUiAction
    data class SelectContainer(val containerId: Int) : ContainerManagementUiAction
    data class EditField(val field: RuntimeConfigField) : ContainerManagementUiAction
    data class SetValue(val field: RuntimeConfigField, val value: String) : ContainerManagementUiAction
    /**
     * Sets one option value's enabled flag rather than replacing the field's whole value.
     */
    data class ToggleOption(val field: RuntimeConfigField, val optionValue: String, val enabled: Boolean) : ContainerManagementUiAction
    data class SetParameter(
        val field: RuntimeConfigField,
        val group: Int,
        val key: String,
        val value: String,
    ) : ContainerManagementUiAction
}
