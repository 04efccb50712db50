package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldSettingsSectionTitle
import dev.obnofen.core.designsystem.RuntimeSettingsSection
import dev.obnofen.core.designsystem.settingsSection
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigTargetKind

// Cancel / save buttons at the bottom of the config text dialog.
@Composable
private fun ColumnScope.ConfigTextDialogButtons(
    onDismissRequest: () -> Unit,
    saving: Boolean,
    onSubmitted: (String) -> Unit,
    value: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // Both buttons stay disabled while saving, so a save in flight can't be cancelled or sent
        // twice.
        HandheldButton(
            text = "取消",
            onClick = onDismissRequest,
            enabled = !saving,
            primary = false,
        )
        // The click lambda is rebuilt only when the callback or the state holder changes.
        HandheldButton(
            text = "保存",
            onClick = remember(onSubmitted, value) { { submitText(onSubmitted, value) } },
            enabled = !saving,
        )
    }
}

private fun textOf(value: MutableState<String>): String = value.value

// Reports the selected field and closes open binding dialogs before switching section.
private fun selectSection(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
    sectionState: MutableState<RuntimeSettingsSection>,
    next: RuntimeSettingsSection,
) {
    state.selectedConfigField?.let { onAction(GameDetailUiAction.ConfigFieldRequested(it)) }
    if (state.containerBindingDialogVisible) {
        onAction(GameDetailUiAction.ContainerBindingDismissed)
    }
    if (state.saveBindingDialogVisible) {
        onAction(GameDetailUiAction.SaveBindingDismissed)
    }
    // The section switches only after any open binding dialog has been dismissed.
    setSection(sectionState, next)
}

private fun LazyListScope.configItems(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
    sectionState: MutableState<RuntimeSettingsSection>,
) {
    item("section-header") {
        HandheldSettingsSectionTitle(
            title = sectionOf(sectionState).title,
            detail = if (sectionOf(sectionState) == RuntimeSettingsSection.GENERAL) {
                "此游戏的运行环境"
            } else {
                "未单独修改的选项沿用电脑设置"
            },
        )
    }
    if (sectionOf(sectionState) == RuntimeSettingsSection.GENERAL) {
        // Binding rows show only for shortcut games; a null game shows none.
        if (state.game?.kind == LibraryGameKind.SHORTCUT) {
            item("container-binding") {
                ContainerBindingRow(state, onAction)
            }
            item("save-binding") {
                SaveProfileBindingRow(state, onAction)
            }
        }
    }
    // A missing runtime family entry gives null, which counts as not FEX, so the Box64 preset
    // shows.
    val runtimeFamily = state.config.entry(RuntimeConfigField.RUNTIME_FAMILY)?.value
    val isFex = runtimeFamily == "FEX_ARM64EC"
    val visibleEntries = state.config.entries.filter { entry ->
        settingsSection(entry.field) == sectionOf(sectionState) &&
            when (entry.field) {
                // Runtime family and Wine version are hidden when the config targets a shortcut.
                RuntimeConfigField.RUNTIME_FAMILY,
                RuntimeConfigField.WINE_VERSION,
                -> state.config.targetKind != RuntimeConfigTargetKind.SHORTCUT
                // Exactly one of the Box64 and FEX presets is visible, chosen by the current
                // runtime family.
                RuntimeConfigField.BOX64_PRESET -> !isFex
                RuntimeConfigField.FEX_PRESET -> isFex
                else -> true
            }
    }
    // Compose needs unique keys in one list, so entry keys must not collide with the fixed item
    // keys used here.
    items(items = visibleEntries, key = { entry -> entryKey(entry) }) { entry ->
        GameConfigEntryRow(
            entry = entry,
            saving = state.savingConfig,
            onEdit = { onAction(GameDetailUiAction.ConfigFieldRequested(it)) },
        )
    }
    // Legacy items follow the config entries and appear only in the advanced section.
    if (sectionOf(sectionState) == RuntimeSettingsSection.ADVANCED) {
        item("legacy-container") {
            legacyContainerItem(onAction, state)
        }
        if (state.game?.kind == LibraryGameKind.SHORTCUT) {
            item("legacy-shortcut") {
                legacyShortcutItem(onAction, state)
            }
        }
    }
}
