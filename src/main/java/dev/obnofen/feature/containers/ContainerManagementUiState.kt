/*
 * Immutable state holding the container list, the chosen id, its config, progress flags and
 * message text.
 */
package dev.obnofen.feature.containers

import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigSnapshot

data class ContainerManagementUiState(
    val loading: Boolean,
    val containers: List<ContainerSummaryUi>,
    val selectedContainerId: Int?,
    val config: RuntimeConfigSnapshot?,
    val configLoading: Boolean,
    val configSaving: Boolean,
    val selectedConfigField: RuntimeConfigField?,
    val message: String?,
    val error: String?,
    val launching: Boolean,
) {
    /**
     * Recomputed on each read; null when no id is chosen or no listed container matches it.
     */
    val selectedContainer: ContainerSummaryUi?
        get() = containers.firstOrNull { it.id == selectedContainerId }
}
