package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldSettingsPage
import dev.obnofen.core.designsystem.RuntimeSettingsSection
import dev.obnofen.core.designsystem.settingsSection
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigSource
import dev.obnofen.core.domain.RuntimeConfigTargetKind
import dev.obnofen.core.domain.isContainerCreationOnly

/** 运行设置二级页。选中字段时弹出对应的编辑对话框，页脚显示保存状态或「更改自动保存」提示。*/
@Composable
fun GameDetailConfigOptions(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
) {
    // When the options page is hidden, nothing is drawn here, including the edit dialogs.
    if (!state.optionsVisible) return
    // The initial section is picked only on first composition. Later changes to the selected field
    // are applied by the effect below.
    var section by remember {
        mutableStateOf(
            state.selectedConfigField?.settingsSection()
                ?: RuntimeSettingsSection.GENERAL,
        )
    }
    // 选中字段变化时切换到该字段所在的分区
    LaunchedEffect(state.selectedConfigField) {
        state.selectedConfigField?.let { section = it.settingsSection() }
    }
    val structured = state.selectedConfigField
        ?.let { state.config?.entry(it) }
        ?.takeIf { it.editor == RuntimeConfigEditor.STRUCTURED }
    if (structured != null) {
        ConfigStructuredDialog(
            entry = structured,
            saving = state.configSaving,
            onSelected = { parameter, value ->
                onStructuredValueChanged(onAction, structured, parameter, value)
            },
            onRawSubmitted = { onStructuredRawChanged(onAction, structured, it) },
            onDismissRequest = { onStructuredDismiss(onAction, structured) },
            error = state.operationError,
        )
        // A structured entry's dialog replaces the whole settings page, so neither the list nor
        // the footnote is drawn while it is open.
        return
    }
    // Order sets priority: binding or saving progress hides any error, and an error hides an
    // operation message. The auto-save hint shows only when none of these apply.
    val footnote = when {
        state.containerBindingSaving -> "正在切换运行电脑…"
        state.configSaving -> "正在保存…"
        state.operationError != null -> state.operationError
        state.operationMessage != null -> state.operationMessage
        state.config?.targetKind == RuntimeConfigTargetKind.CONTAINER ->
            "更改自动保存 · 电脑默认设置"
        else -> "更改自动保存 · 仅对当前游戏生效"
    }
    // Fields that apply only when a container is created never open an edit dialog from this page.
    val selectedEntry = state.selectedConfigField
        ?.takeIf { !it.isContainerCreationOnly() }
        ?.let { state.config?.entry(it) }
    HandheldSettingsPage(title = "运行设置", subtitle = state.game?.title, onBack = { onAction(GameDetailUiAction.OptionsDismissed) }, status = footnote, statusIsError = state.operationError != null) {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Keying rows by field id keeps each row tied to its field when the list changes.
                items(count = state.configFields.size, key = { state.configFields[it].id }) { idx ->
                    val index = idx
                    val field = state.configFields[index]
                    if (section == RuntimeSettingsSection.GENERAL) {
                        // These indexes count the full field list. In the general section the note
                        // sits above the first row and the "常用" header above the second.
                        if (index == 0) {
                            Text("驱动新旧流程不适用于当前画面风格", color = Color(0xFF8D867A), modifier = Modifier.padding(start = 18.dp, top = 4.dp, bottom = 4.dp))
                        }
                        if (index == 1) {
                            Text("常用", color = Color(0xFF8D867A), modifier = Modifier.padding(start = 18.dp, top = 10.dp, bottom = 4.dp))
                        }
                    } else {
                        val entries = state.configFields.filter { it.settingsSection() == section }
                        if (index == entries.indexOf(field)) {
                            val title = section.detailTitle
                            Text(title, color = Color(0xFF8D867A), modifier = Modifier.padding(start = 18.dp, top = 4.dp, bottom = 4.dp))
                        }
                    }
                    // The value is 1f only for the selected field, which marks that row. The empty
                    // onValueChange stops the row from being adjusted.
                    ConfigOption(
                        secondary = field.currentValue,
                        label = field.label,
                        onClick = {
                            val label = field.label
                            onAction(GameDetailUiAction.ConfigFieldSelected(label))
                        },
                        value = if (field == state.selectedConfigField) 1f else 0f,
                        range = 0f..1f,
                        onValueChange = {},
                    )
                }
            }
    }
    selectedEntry?.let { entry ->
        when (entry.editor) {
            RuntimeConfigEditor.TEXT -> {
                // A text field counts as inherited only on a per-game shortcut config whose value
                // comes from the container.
                val inherited = state.config?.targetKind == RuntimeConfigTargetKind.SHORTCUT &&
                    selectedEntry?.source == RuntimeConfigSource.CONTAINER
                ConfigTextDialog(
                    entry = entry,
                    saving = state.configSaving,
                    inherited = inherited,
                    onSubmitted = { value -> onTextSubmitted(onAction, entry, value) },
                    onDismissRequest = { onTextDismiss(onAction, entry) },
                )
            }
            RuntimeConfigEditor.STRUCTURED -> ConfigStructuredDialog(
                entry = entry,
                saving = state.configSaving,
                onSelected = { parameter, value ->
                    onStructuredParameterChanged(onAction, entry, parameter, value)
                },
                onRawSubmitted = { value -> onStructuredRawSubmitted(onAction, entry, value) },
                onDismissRequest = { onStructuredDismissSelected(onAction, entry) },
            )
            else -> Unit
        }
    }
}
