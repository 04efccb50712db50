/*
 * Draws the configuration section of the game detail screen. It shows a container-binding row and
 * a cloud-save-profile row, then a lazy list of runtime config entries, then two fixed rows for
 * container settings and legacy launch options. The rows keep no state of their own: each click
 * only sends a GameDetailUiAction through onAction, and the label, expanded flag and dialog
 * visibility all come from GameDetailUiState. When state.selectedConfigEntry is set, an edit
 * dialog is composed after the list. While configSaving is true, the config rows and dialogs are
 * disabled; the two binding rows use their own saving flags instead.
 */
package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldDialogTextField
import dev.obnofen.core.designsystem.HandheldListRow
import dev.obnofen.core.designsystem.HandheldSpinnerDialog
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.designsystem.HandheldSpinnerValue
import dev.obnofen.core.domain.RuntimeConfigEntry

@Composable
fun GameDetailConfigOptions(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
) {
    Column {
        ContainerBindingRow(state = state, onAction = onAction)
        SaveProfileBindingRow(state = state, onAction = onAction)
        // The two binding rows sit in the Column above this lazy list, not inside it, so they are
        // not list items.
        LazyColumn {
            // Items are keyed by entry.field, so each row keeps its identity when values change or
            // the list reorders; LazyColumn rejects duplicate keys, so two entries with the same
            // field fail at runtime.
            items(state.configEntries, key = { it.field }) { entry ->
                HandheldListRow(
                    onClick = { onAction(GameDetailUiAction.ConfigFieldRequested(entry.field)) },
                    enabled = !state.configSaving,
                ) {
                    Text(
                        text = entry.label,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // expanded is fixed at false because editing opens a separate dialog below,
                    // not a dropdown under this row.
                    HandheldSpinnerValue(
                        text = entry.value,
                        expanded = false,
                        modifier = Modifier.weight(1f),
                        enabled = !state.configSaving,
                    )
                }
            }
            // The fixed rows come after every config entry and have no key; they only send
            // navigation actions.
            item {
                HandheldListRow(
                    onClick = { onAction(GameDetailUiAction.ContainerSettingsRequested) },
                    enabled = !state.configSaving,
                ) {
                    Text(
                        text = "容器设置",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "显示 · 性能 · 画质",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            item {
                HandheldListRow(
                    onClick = { onAction(GameDetailUiAction.LegacyShortcutOptionsRequested) },
                    enabled = !state.configSaving,
                ) {
                    Text(
                        text = "旧模式启动项",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        text = "分辨率 · 顶栏 · WM",
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }

    // Copied to a local val so the null check smart-casts it, and so the lambdas below capture
    // this entry's field.
    val selectedEntry = state.selectedConfigEntry
    if (selectedEntry != null) {
        // An entry with an empty parameters list is edited as free text; an entry with one or more
        // parameters goes to ConfigParameterDialog, which can send both parameter selections and
        // text.
        if (selectedEntry.parameters.isEmpty()) {
            ConfigTextDialog(
                entry = selectedEntry,
                saving = state.configSaving,
                onSubmitted = { value ->
                    onAction(GameDetailUiAction.ConfigTextSubmitted(selectedEntry.field, value))
                },
                onBack = { onAction(GameDetailUiAction.ConfigFieldRequested(selectedEntry.field)) },
            )
        } else {
            ConfigParameterDialog(
                entry = selectedEntry,
                saving = state.configSaving,
                onParameterValueSelected = { parameter, value ->
                    onAction(
                        GameDetailUiAction.ConfigParameterValueSelected(
                            field = selectedEntry.field,
                            group = parameter.group,
                            key = parameter.key,
                            value = value,
                        )
                    )
                },
                onTextSubmitted = { value ->
                    onAction(GameDetailUiAction.ConfigTextSubmitted(selectedEntry.field, value))
                },
                onBack = { onAction(GameDetailUiAction.ConfigFieldRequested(selectedEntry.field)) },
            )
        }
    }
}

@Composable
private fun ConfigTextDialog(
    entry: RuntimeConfigEntry,
    saving: Boolean,
    onSubmitted: (String) -> Unit,
    onBack: () -> Unit,
) {
    // The draft is keyed by field and current value, so it survives recomposition and saved-state
    // restore. It restarts from entry.value whenever either key changes, for example after a save
    // puts a new value into state.
    var value by rememberSaveable(entry.field, entry.value) {
        mutableStateOf(entry.value)
    }
    // The entry keeps following the PC default while its value equals that default.
    val inherited = entry.value == entry.defaultValue
    HandheldDialogFrame(
        title = entry.label,
        onDismissRequest = onBack,
    ) {
        HandheldDialogTextField(
            value = value,
            onValueChange = { value = it },
            label = inputHint(entry.field),
            enabled = !saving,
            onDone = if (saving) {
                null
            } else {
                { onSubmitted(value) }
            },
        )
        // The note appears only when the current value equals the default. It explains that saving
        // a value identical to the PC default restores inheritance.
        if (inherited) {
            Text(
                text = "保存与电脑默认值完全相同时会自动恢复继承。",
                modifier = Modifier.padding(top = 10.dp),
                color = HandheldDialogColors.secondaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun ContainerBindingRow(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
) {
    Column {
        HandheldListRow(
            onClick = { onAction(GameDetailUiAction.ContainerBindingRequested) },
            enabled = !state.containerBindingSaving,
        ) {
            Text(
                text = "运行电脑",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // The order sets priority. If saving and loading are both true, the switching text
            // wins. With neither true and no selected option, the row falls back to
            // currentContainerLabel, and then to the unavailable text if that is null.
            val value = when {
                state.containerBindingSaving -> "正在切换…"
                state.containerBindingLoading -> "正在校验…"
                // any() is checked first, so first() cannot throw. If several options are
                // selected, the first one's label is shown.
                state.containerBindingOptions.any { it.selected } ->
                    state.containerBindingOptions.first { it.selected }.label

                else -> state.currentContainerLabel ?: "不可用"
            }
            HandheldSpinnerValue(
                text = value,
                expanded = state.containerBindingDialogVisible,
                modifier = Modifier.weight(1f),
                enabled = !state.containerBindingSaving,
            )
        }
        if (state.containerBindingDialogVisible) {
            HandheldSpinnerDialog(
                title = "运行电脑",
                items = state.containerBindingOptions.map { option ->
                    HandheldSpinnerItem(
                        key = option.containerId.toString(),
                        label = option.label,
                        selected = option.selected,
                    )
                },
                onSelected = { option ->
                    onAction(GameDetailUiAction.ContainerBindingSelected(option.key.toInt()))
                },
                onDismiss = { onAction(GameDetailUiAction.ContainerBindingDialogDismissed) },
            )
        }
    }
}

@Composable
private fun SaveProfileBindingRow(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
) {
    Column {
        // Only saveBindingSaving disables the row; it stays clickable while loading.
        HandheldListRow(
            onClick = { onAction(GameDetailUiAction.SaveBindingRequested) },
            enabled = !state.saveBindingSaving,
        ) {
            Text(
                text = "云存档资料",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // Priority runs from loading, to a known title, to a bound id whose title is missing,
            // to an empty options list, and finally to unbound. For example, with loading false, a
            // null title and a non-null canonical id, the row shows the bound text even if no
            // options exist.
            val bindingLabel = when {
                state.saveBindingLoading -> "正在同步…"
                state.saveBindingCurrentTitle != null -> state.saveBindingCurrentTitle
                state.saveBindingCurrentCanonicalGameId != null -> "已绑定 · 名称待同步"
                state.saveBindingOptions.isEmpty() -> "未找到可用资料"
                else -> "未绑定"
            }
            HandheldSpinnerValue(
                text = bindingLabel,
                expanded = state.saveBindingDialogVisible,
                modifier = Modifier.weight(1f),
                enabled = !state.saveBindingSaving,
            )
        }
        if (state.saveBindingDialogVisible) {
            HandheldSpinnerDialog(
                title = "云存档资料",
                items = state.saveBindingOptions.map { option ->
                    HandheldSpinnerItem(
                        key = option.canonicalGameId,
                        label = option.title,
                        selected = option.canonicalGameId == state.saveBindingCurrentCanonicalGameId,
                    )
                },
                onSelected = { option ->
                    onAction(GameDetailUiAction.SaveBindingSelected(option.key))
                },
                onDismiss = { onAction(GameDetailUiAction.SaveBindingDialogDismissed) },
            )
        }
    }
}
