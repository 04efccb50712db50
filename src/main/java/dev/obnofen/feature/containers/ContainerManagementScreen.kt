/*
 * Draws a two-pane screen from ContainerManagementUiState: a list of containers on one side, and
 * the selected container's runtime settings on the other, plus an editor dialog for the selected
 * setting. The screen never changes state itself. Every click becomes a
 * ContainerManagementUiAction through onAction, so selection, saving and closing the dialog only
 * show up once the caller sends back new state. Controller focus runs through one
 * HandheldFocusCoordinator keyed by FocusId strings, while the dialog uses its own FocusRequester
 * attached to a single control. The dialog builds its controls from entry.editor: single-choice
 * rows, checkboxes, a text field with a save button, or rows of parameters.
 */
package dev.obnofen.feature.containers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.core.designsystem.RequestInitialHandheldFocus
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.designsystem.rememberHandheldFocusCoordinator
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigParameter
import dev.obnofen.input.controller.FocusId

/**
 * The header's back button, and also the initial focus target whenever the container list is
 * empty.
 */
private val BACK_FOCUS = FocusId("containers-back")

/**
 * Both the initial-focus request and each ContainerRow build ids through this function, so they
 * match; for example, container id 3 gives "container-3".
 */
private fun containerFocus(id: Int) = FocusId("container-$id")

/**
 * "我的电脑": the containers on the left, the selected one's settings on the right. Choosing a
 * setting opens its editor; every change goes out as an action.
 */
@Composable
fun ContainerManagementScreen(
    state: ContainerManagementUiState,
    onAction: (ContainerManagementUiAction) -> Unit,
) {
    val focus = rememberHandheldFocusCoordinator()
    // The first PC takes the controller's focus once the list is read (with none, 返回 does); keyed
    // on it as Home's is on its first game, so choosing another PC asks for nothing.
    val firstContainerId = state.containers.firstOrNull()?.id
    // Example: while loading there are no containers, so the target is BACK_FOCUS; once the first
    // id is 5, the key changes and the target becomes container-5.
    RequestInitialHandheldFocus(remember(firstContainerId) { firstContainerId?.let(::containerFocus) ?: BACK_FOCUS }, focus)
    Surface(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only this header button is registered with the coordinator; 刷新 and 高级管理 are
                // plain buttons.
                TextButton(onClick = { onAction(ContainerManagementUiAction.Back) }, Modifier.handheldFocusTarget(BACK_FOCUS, focus)) { Text("返回") }
                Text("我的电脑", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
                TextButton(onClick = { onAction(ContainerManagementUiAction.Refresh) }) { Text("刷新") }
                TextButton(onClick = { onAction(ContainerManagementUiAction.OpenLegacyManager) }) { Text("高级管理") }
            }
            // The message and the error are shown independently, so both can appear at once.
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                LazyColumn(modifier = Modifier.weight(1f)) {
                    if (state.containers.isEmpty()) {
                        // When the list is empty, this placeholder is the only item, and the items
                        // call below adds nothing.
                        item { Text(if (state.loading) "正在读取电脑…" else "还没有电脑") }
                    }
                    // Rows are keyed by container id, so the ▶ marker and focus targets stay with
                    // their container if the list reorders; LazyColumn rejects duplicate keys, so
                    // ids must be unique.
                    items(state.containers, key = { it.id }) { container ->
                        ContainerRow(container, container.id == state.selectedContainerId, focus) {
                            onAction(ContainerManagementUiAction.SelectContainer(container.id))
                        }
                    }
                }
                Column(modifier = Modifier.weight(1.4f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The launch and settings buttons need a selected container, but the settings
                    // list below is drawn whether or not one is selected.
                    val selected = state.selectedContainer
                    if (selected != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Disabled while state.launching is true, so a second launch cannot be
                            // sent until the state clears it.
                            Button(
                                onClick = { onAction(ContainerManagementUiAction.LaunchDesktop) },
                                enabled = !state.launching,
                            ) { Text(if (state.launching) "正在启动…" else "启动电脑桌面") }
                            TextButton(onClick = { onAction(ContainerManagementUiAction.OpenLegacyContainerDetail) }) {
                                Text("容器设置")
                            }
                        }
                    }
                    // Copied to a local so the when branch below can smart-cast it to non-null.
                    val config = state.config
                    // Loading wins over a config that is already present; when neither applies,
                    // this pane shows nothing under the buttons.
                    when {
                        state.configLoading -> Text("正在读取设置…")
                        config != null -> LazyColumn {
                            // Keyed by field.name, so each field may appear only once in a config.
                            items(config.entries, key = { it.field.name }) { entry ->
                                ConfigEntryRow(entry, enabled = !state.configSaving) {
                                    onAction(ContainerManagementUiAction.EditField(entry.field))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The dialog opens only if the selected field has an entry in the current config; if
        // config is null or has no entry for that field, the dialog vanishes without any action
        // being sent.
        val editing = state.selectedConfigField?.let { field -> state.config?.entry(field) }
        if (editing != null) {
            ConfigEntryEditor(editing, enabled = !state.configSaving, onAction = onAction)
        }
    }
}

@Composable
private fun ContainerRow(container: ContainerSummaryUi, selected: Boolean, focus: HandheldFocusCoordinator, onClick: () -> Unit) {
    // Registering the focus target before clickable means a controller press on a focused row
    // triggers the same SelectContainer action as a tap.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("container-${container.id}")
            .handheldFocusTarget(containerFocus(container.id), focus)
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
    ) {
        Text(
            (if (selected) "▶ " else "") + container.name,
            style = MaterialTheme.typography.titleMedium,
        )
        // Each summary property appears as-is, joined with " · ".
        Text("${container.runtimeFamily} · ${container.wineVersion} · ${container.screenSize}")
        Text("${container.graphicsDriver} · ${container.dxWrapper} · ${container.audioDriver}")
        Text("${container.shortcutCount} 个游戏")
        HorizontalDivider()
    }
}

@Composable
private fun ConfigEntryRow(entry: RuntimeConfigEntry, enabled: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("config-${entry.field.name}")
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 6.dp),
    ) {
        // The left side comes from title() below; the right side is entry.label, drawn as it is
        // given.
        Text(entry.field.title(), modifier = Modifier.weight(1f))
        Text(entry.label)
    }
}

/** The container settings' names; shortcut-only fields never reach this screen. */
private fun RuntimeConfigField.title(): String = when (this) {
    RuntimeConfigField.RUNTIME_FAMILY -> "运行环境架构"
    RuntimeConfigField.WINE_VERSION -> "Wine 运行时版本"
    RuntimeConfigField.BOX64_PRESET -> "Box64 性能方案"
    RuntimeConfigField.FEX_PRESET -> "FEXCore 性能方案"
    RuntimeConfigField.SCREEN_SIZE -> "分辨率"
    RuntimeConfigField.GRAPHICS_DRIVER -> "图形驱动组合"
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG -> "图形驱动高级参数"
    RuntimeConfigField.DX_WRAPPER -> "DirectX 转译层"
    RuntimeConfigField.DX_WRAPPER_CONFIG -> "DirectX 高级参数"
    RuntimeConfigField.AUDIO_DRIVER -> "音频驱动"
    RuntimeConfigField.AUDIO_DRIVER_CONFIG -> "音频高级参数"
    RuntimeConfigField.WINDOWS_COMPONENTS -> "Windows components"
    RuntimeConfigField.ENV_VARS -> "环境变量"
    RuntimeConfigField.HUD_MODE -> "游戏内性能监控"
    else -> name
}

@Composable
private fun ConfigEntryEditor(
    entry: RuntimeConfigEntry,
    enabled: Boolean,
    onAction: (ContainerManagementUiAction) -> Unit,
) {
    val field = entry.field
    // The draft starts at entry.value and is keyed on entry, so a different entry resets it and
    // drops any unsaved typing.
    var text by remember(entry) { mutableStateOf(entry.value) }
    // As every dialog of the app does, this one takes the controller's focus: on the current option (scrolled
    // into view), else on its first control.
    val initialFocus = remember { FocusRequester() }
    // indexOfFirst gives -1 when no option matches, so this clamps to 0. For example, options [a,
    // b, c] with value b give 1; value z gives -1, which becomes 0, the first option.
    val initialOption = entry.options.indexOfFirst { it.value == entry.value }.coerceAtLeast(0)
    // Attaches the shared requester only to the control that should be focused first; every other
    // control gets the modifier unchanged.
    fun Modifier.initialFocus(first: Boolean) = if (first) focusRequester(initialFocus) else this
    // Both dismissing and 关闭 send Refresh; the dialog stays open until the returned state no
    // longer selects a field.
    AlertDialog(
        onDismissRequest = { onAction(ContainerManagementUiAction.Refresh) },
        title = { Text(field.title()) },
        text = {
            RequestHandheldDialogFocus(initialFocus, key = field)
            LazyColumn(state = rememberLazyListState(initialOption)) {
                when (entry.editor) {
                    // CHOICE and TOGGLE share single-choice rows. Clicking sends SetValue with
                    // that option's value, even when it is already the current one.
                    RuntimeConfigEditor.CHOICE, RuntimeConfigEditor.TOGGLE -> itemsIndexed(entry.options) { index, option ->
                        Text(
                            (if (option.value == entry.value) "● " else "○ ") + option.label,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("option-${option.value}")
                                .initialFocus(index == initialOption)
                                .clickable(enabled = enabled) {
                                    onAction(ContainerManagementUiAction.SetValue(field, option.value))
                                }
                                .padding(vertical = 8.dp),
                        )
                    }
                    // Checked status comes from selectedValues, but the initial focus still uses
                    // initialOption, which matches against entry.value.
                    RuntimeConfigEditor.MULTI_CHOICE -> itemsIndexed(entry.options) { index, option ->
                        val checked = option.value in entry.selectedValues
                        Row(modifier = Modifier.testTag("option-${option.value}")) {
                            Checkbox(
                                checked = checked,
                                modifier = Modifier.initialFocus(index == initialOption),
                                enabled = enabled,
                                onCheckedChange = {
                                    onAction(ContainerManagementUiAction.ToggleOption(field, option.value, it))
                                },
                            )
                            Text(option.label, modifier = Modifier.padding(top = 12.dp))
                        }
                    }
                    // Typing only updates the local draft; nothing is sent until 保存 is pressed.
                    RuntimeConfigEditor.TEXT -> item {
                        OutlinedTextField(
                            value = text,
                            onValueChange = { text = it },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth().testTag("config-text").initialFocus(true),
                        )
                    }
                    // Focus goes to the first control of the first parameter; each change sends
                    // its group and key along with the new value.
                    RuntimeConfigEditor.STRUCTURED -> itemsIndexed(entry.parameters) { index, parameter ->
                        ParameterRow(parameter, enabled, Modifier.initialFocus(index == 0)) { value ->
                            onAction(ContainerManagementUiAction.SetParameter(field, parameter.group, parameter.key, value))
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (entry.editor == RuntimeConfigEditor.TEXT) {
                // Only the TEXT editor gets a confirm button, and it sends the whole draft as the
                // field's new value.
                Button(enabled = enabled, onClick = { onAction(ContainerManagementUiAction.SetValue(field, text)) }) {
                    Text("保存")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { onAction(ContainerManagementUiAction.Refresh) }) { Text("关闭") }
        },
    )
}

@Composable
private fun ParameterRow(parameter: RuntimeConfigParameter, enabled: Boolean, firstControl: Modifier, onValue: (String) -> Unit) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(parameter.label, style = MaterialTheme.typography.labelLarge)
        if (parameter.editor == RuntimeConfigEditor.TEXT) {
            // Each text parameter keeps its own draft, which resets when the parameter object
            // changes.
            var text by remember(parameter) { mutableStateOf(parameter.value) }
            Row {
                // The first-control modifier goes after weight, so this text field takes the
                // dialog's initial focus when it is the first parameter.
                OutlinedTextField(value = text, onValueChange = { text = it }, singleLine = true, modifier = Modifier.weight(1f).then(firstControl))
                TextButton(enabled = enabled, onClick = { onValue(text) }) { Text("保存") }
            }
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The current option is disabled, so focus goes to the first option that differs.
                // For example, options [on, off] with value on give off; if every option equals
                // the value, no control takes the requester.
                val firstEnabled = parameter.options.firstOrNull { it.value != parameter.value }
                parameter.options.forEach { option ->
                    TextButton(
                        enabled = enabled && option.value != parameter.value,
                        onClick = { onValue(option.value) },
                        modifier = if (option == firstEnabled) firstControl else Modifier,
                    ) {
                        Text(option.label)
                    }
                }
            }
        }
    }
}
