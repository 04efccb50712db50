/*
 * Hosts the container management screen as a composable that keeps every piece of screen state in
 * remembered MutableState holders and feeds them into one ContainerManagementUiState each
 * recomposition. Reloads run from a LaunchedEffect keyed on resumeGeneration and from the Refresh
 * action. The screen's actions call back into this route, which starts coroutines in the
 * composition scope. refresh reads the inventory, keeps or replaces the selection, then hands off
 * to loadConfiguration; config writes go through update, which re-reads the list after a
 * successful save.
 */
package com.caltania.winns.container

import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.runtime.RuntimeEngine
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigMutation
import dev.obnofen.core.domain.RuntimeConfigReadResult
import dev.obnofen.core.domain.RuntimeConfigSnapshot
import dev.obnofen.core.domain.RuntimeConfigWriteResult
import dev.obnofen.feature.containers.ContainerManagementScreen
import dev.obnofen.feature.containers.ContainerManagementUiAction
import dev.obnofen.feature.containers.ContainerManagementUiState
import dev.obnofen.feature.containers.ContainerSummaryUi
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * "我的电脑": lists the Caltania containers, edits the selected one's settings through the config
 * port and launches its desktop. Every resume (resumeGeneration) reloads the list.
 */
@Composable
fun WinNsContainerManagementRoute(
    resumeGeneration: Int,
    containerInventory: CaltaniaContainerInventory,
    containerConfigs: CaltaniaContainerConfigPort,
    runtimeEngine: RuntimeEngine,
    onBack: () -> Unit,
    onOpenLegacyEditor: () -> Unit,
    onLaunchFailed: (String) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows loading before the first reload finishes.
    val loading = remember { mutableStateOf(true) }
    val containers = remember { mutableStateOf(emptyList<ContainerSummaryUi>()) }
    val selectedContainerId = remember { mutableStateOf<Int?>(null) }
    val config = remember { mutableStateOf<RuntimeConfigSnapshot?>(null) }
    val configLoading = remember { mutableStateOf(false) }
    val configSaving = remember { mutableStateOf(false) }
    val selectedField = remember { mutableStateOf<RuntimeConfigField?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val launching = remember { mutableStateOf(false) }

    // Used by both the resume effect and the Refresh action, so both pass the same states.
    suspend fun reload() = error.initialRefresh(
        message, selectedContainerId, containers, loading, containerInventory, containerConfigs,
        configLoading, selectedField, config,
    )

    // A new resumeGeneration value cancels a reload still running and starts another.
    LaunchedEffect(resumeGeneration) { reload() }
    // System Back and pad B (remapped to Back) return where My PC was opened from.
    BackHandler(onBack = onBack)

    // Does nothing without a selected container or while a save is flagged as running.
    fun update(mutation: RuntimeConfigMutation) {
        val containerId = selectedContainerId.value ?: return
        if (configSaving.value) return
        scope.launch {
            configSaving.value = true
            message.value = null
            error.value = null
            try {
                // On Updated the snapshot is replaced, the editor closed, and the notice shown, or
                // a default message when it is null. On Rejected only the reason is shown and the
                // old snapshot stays.
                when (val result = containerConfigs.update(containerId, mutation)) {
                    is RuntimeConfigWriteResult.Updated -> {
                        config.value = result.snapshot
                        selectedField.value = null
                        message.value = result.notice ?: "设置已保存"
                        // The list shows screen, driver and wrapper, so it is read again.
                        containers.value = withContext(Dispatchers.IO) { containerInventory.readContainerInventory() }
                    }
                    is RuntimeConfigWriteResult.Rejected -> error.value = result.reason
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the scope is not turned into an error message by the
                // catch below.
                throw e
            } catch (e: Exception) {
                error.value = e.message ?: "保存设置失败"
            } finally {
                // Runs after success, rejection, failure or cancellation alike.
                configSaving.value = false
            }
        }
    }

    // Rebuilt on every recomposition from the current values of the states above.
    val state = ContainerManagementUiState(
        loading = loading.value,
        containers = containers.value,
        selectedContainerId = selectedContainerId.value,
        config = config.value,
        configLoading = configLoading.value,
        configSaving = configSaving.value,
        selectedConfigField = selectedField.value,
        message = message.value,
        error = error.value,
        launching = launching.value,
    )
    ContainerManagementScreen(state = state) { action ->
        when (action) {
            ContainerManagementUiAction.Refresh -> scope.launch { reload() }
            ContainerManagementUiAction.Back -> onBack()
            ContainerManagementUiAction.OpenLegacyManager -> onOpenLegacyEditor()
            // Ignored when nothing is selected; the id travels as the "container_id" extra.
            ContainerManagementUiAction.OpenLegacyContainerDetail -> selectedContainerId.value?.let { id ->
                context.startActivity(
                    Intent(context, CaltaniaContainerSettingsActivity::class.java).putExtra("container_id", id),
                )
            }
            ContainerManagementUiAction.LaunchDesktop -> {
                val id = selectedContainerId.value
                // A second launch request is ignored while launching is true.
                if (id != null && !launching.value) {
                    scope.launch {
                        runtimeEngine.launchDesktop(id, launching, message, error)
                        // Whatever error holds once launchDesktop returns is passed to
                        // onLaunchFailed.
                        error.value?.let(onLaunchFailed)
                    }
                }
            }
            is ContainerManagementUiAction.SelectContainer -> scope.launch {
                action.selectContainer(
                    selectedContainerId, message, error, containerConfigs, configLoading, selectedField, config,
                )
            }
            is ContainerManagementUiAction.EditField -> selectedField.value = action.field
            is ContainerManagementUiAction.SetValue ->
                update(RuntimeConfigMutation.SetValue(action.field, action.value))
            is ContainerManagementUiAction.ToggleOption ->
                update(RuntimeConfigMutation.SetOption(action.field, action.optionValue, action.enabled))
            is ContainerManagementUiAction.SetParameter ->
                update(RuntimeConfigMutation.SetParameter(action.field, action.group, action.key, action.value))
        }
    }
}

/**
 * Reads the containers again and keeps the selection while that container still exists; otherwise
 * the first container is selected. The selected container's configuration is then loaded.
 */
internal suspend fun refresh(
    selectedContainerId: MutableState<Int?>,
    containers: MutableState<List<ContainerSummaryUi>>,
    loading: MutableState<Boolean>,
    inventory: CaltaniaContainerInventory,
    configs: CaltaniaContainerConfigPort,
    configLoading: MutableState<Boolean>,
    selectedField: MutableState<RuntimeConfigField?>,
    config: MutableState<RuntimeConfigSnapshot?>,
    error: MutableState<String?>,
) {
    // Set before any read and cleared in finally, so the flag never stays on after a failure.
    loading.value = true
    try {
        val read = withContext(Dispatchers.IO) { inventory.readContainerInventory() }
        containers.value = read
        // The old selection survives only if the new list still has it: with 3 selected, ids [1,
        // 3] keep 3, ids [1, 2] select 1, and an empty list gives null.
        val selected = selectedContainerId.value?.takeIf { id -> read.any { it.id == id } }
            ?: read.firstOrNull()?.id
        selectedContainerId.value = selected
        // With no container left, the settings and the open field are cleared instead of being
        // read.
        if (selected == null) {
            config.value = null
            selectedField.value = null
        } else {
            loadConfiguration(configs, configLoading, selectedField, config, error, selected)
        }
    } catch (e: CancellationException) {
        // Cancellation passes through so the LaunchedEffect can stop this reload.
        throw e
    } catch (e: Exception) {
        // Also catches failures from loadConfiguration, which has no catch of its own.
        error.value = e.message ?: "无法读取容器列表"
    } finally {
        loading.value = false
    }
}

/**
 * Clears the open field first so an editor for the previously shown container closes. Exceptions
 * from read reach the caller, but the finally block still resets configLoading.
 */
internal suspend fun loadConfiguration(
    configs: CaltaniaContainerConfigPort,
    configLoading: MutableState<Boolean>,
    selectedField: MutableState<RuntimeConfigField?>,
    config: MutableState<RuntimeConfigSnapshot?>,
    error: MutableState<String?>,
    containerId: Int,
) {
    configLoading.value = true
    selectedField.value = null
    try {
        when (val result = configs.read(containerId)) {
            is RuntimeConfigReadResult.Ready -> config.value = result.snapshot
            is RuntimeConfigReadResult.Unavailable -> {
                // The snapshot is cleared so the earlier container's settings are not left on
                // screen. A Ready result does not clear an older error.
                config.value = null
                error.value = result.reason
            }
        }
    } finally {
        configLoading.value = false
    }
}
