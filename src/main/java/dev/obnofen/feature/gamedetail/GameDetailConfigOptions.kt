/*
 * Renders the run-settings page of a game's detail screen as Compose UI that draws only from a
 * GameDetailUiState snapshot. Every user intent goes back out through the onAction callback as a
 * GameDetailUiAction value, so nothing here changes that state directly. GameDetailConfigOptions
 * either shows a full-screen structured-parameter page or shows the two-pane settings page. In the
 * two-pane page, a left navigation column picks a RuntimeSettingsSection and configItems fills the
 * right-hand LazyColumn with that section's rows. The only state owned locally is the remembered
 * current section and the text being typed in the text dialog.
 */
package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldListRow
import dev.obnofen.core.designsystem.HandheldLoadingIndicator
import dev.obnofen.core.designsystem.HandheldParameterSettingsPage
import dev.obnofen.core.designsystem.HandheldSettingsNavigation
import dev.obnofen.core.designsystem.HandheldSettingsPage
import dev.obnofen.core.designsystem.HandheldSettingsSectionTitle
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.designsystem.HandheldSpinnerMenu
import dev.obnofen.core.designsystem.HandheldSpinnerValue
import dev.obnofen.core.designsystem.HandheldToggleIndicator
import dev.obnofen.core.designsystem.RuntimeSettingsSection
import dev.obnofen.core.designsystem.handheldSpinnerAnchorWidth
import dev.obnofen.core.designsystem.settingsSection
import dev.obnofen.core.designsystem.settingsValueLabel
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigParameter
import dev.obnofen.core.domain.RuntimeConfigSource
import dev.obnofen.core.domain.RuntimeConfigTargetKind
import dev.obnofen.core.domain.isContainerCreationOnly


/** 运行设置二级页。选中字段时弹出对应的编辑对话框，页脚显示保存状态或「更改自动保存」提示。*/
@Composable
fun GameDetailConfigOptions(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
) {
    // While the page is hidden nothing below is composed, so the remembered section leaves
    // composition. The next time the page is shown it starts again from the selected field's
    // section.
    if (!state.optionsVisible) return
    // The section starts from the selected field's section, or GENERAL when no field is selected.
    // It is remembered without keys, so later changes arrive only through the LaunchedEffect below
    // and through selectSection.
    val sectionState = remember {
        mutableStateOf(
            state.selectedConfigField?.settingsSection()
                ?: RuntimeSettingsSection.GENERAL,
        )
    }
    // 选中字段变化时切换到该字段所在的分区
    LaunchedEffect(state.selectedConfigField) {
        // A selection that becomes null leaves the current section unchanged instead of resetting
        // it to GENERAL.
        state.selectedConfigField?.let { sectionState.value = it.settingsSection() }
    }
    // Resolves to null when no field is selected, when the config is not loaded, when the config
    // has no entry for the field, or when the entry's editor is not STRUCTURED.
    val structured = state.selectedConfigField
        ?.let { state.config?.entry(it) }
        ?.takeIf { it.editor == RuntimeConfigEditor.STRUCTURED }
    if (structured != null) {
        // A structured entry replaces the whole page. Back is reported as a ConfigFieldRequested
        // for the same field, which is the same action the list rows send when opened, and this
        // path is the only one that passes operationError into the parameter page.
        ConfigStructuredDialog(
            entry = structured,
            saving = state.configSaving,
            onSelected = { parameter, value ->
                GameDetailConfigCommands.onParameterSelected(onAction, structured, parameter, value)
            },
            onRawSubmitted = { GameDetailConfigCommands.onTextSubmitted(onAction, structured, it) },
            onDismissRequest = { GameDetailConfigCommands.onFieldRequested(onAction, structured) },
            error = state.operationError,
        )
        // Returning here means the settings page and the dialogs below are never composed together
        // with the structured page.
        return
    }
    // The first matching case wins. Container switching outranks config saving, which outranks an
    // error, which outranks a message. Only when none of these applies does the footer show where
    // changes are saved, which depends on whether the config targets the container or the game.
    val footnote = when {
        state.containerBindingSaving -> "正在切换运行电脑…"
        state.configSaving -> "正在保存…"
        state.operationError != null -> state.operationError
        state.operationMessage != null -> state.operationMessage
        state.config?.targetKind == RuntimeConfigTargetKind.CONTAINER ->
            "更改自动保存 · 电脑默认设置"
        else -> "更改自动保存 · 仅对当前游戏生效"
    }
    // Fields flagged isContainerCreationOnly never open a dialog on this page, even while they are
    // selected. The lookup also yields null when no config is loaded.
    val selectedEntry = state.selectedConfigField
        ?.takeIf { !it.isContainerCreationOnly }
        ?.let { state.config?.entry(it) }
    // statusIsError is derived from operationError alone, independently of which footnote text the
    // when above picked.
    HandheldSettingsPage(title = "运行设置", subtitle = state.game?.title, onBack = { onAction(GameDetailUiAction.OptionsDismissed) }, status = footnote, statusIsError = state.operationError != null) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
            // The navigation takes 27% of the row width. Picking a section goes through
            // selectSection so that open menus and the selection are reported before the section
            // changes.
            HandheldSettingsNavigation(
                selected = sectionState.value,
                onSelected = { next -> selectSection(state, onAction, sectionState, next) },
                modifier = Modifier.fillMaxWidth(0.27f).fillMaxHeight(),
            )
            // Loading is checked before config, so a stale config is not listed while a reload
            // runs. With no config, the error text is shown if present, otherwise a fixed fallback
            // message.
            when {
                state.configLoading -> Box(Modifier.weight(1f).fillMaxHeight(), contentAlignment = Alignment.Center) {
                    HandheldLoadingIndicator()
                }
                state.config == null -> Text(state.operationError ?: "无法读取运行配置", color = MaterialTheme.colorScheme.error)
                else -> LazyColumn(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    configItems(state, onAction, sectionState)
                }
            }
        }
    }
    // The dialogs are composed after the page, so they draw on top of it. Only TEXT and STRUCTURED
    // editors get a dialog here; toggles and choice spinners are handled inside their rows.
    selectedEntry?.let { entry ->
        when (entry.editor) {
            RuntimeConfigEditor.TEXT -> {
                // True only when a game-shortcut config is being edited and the entry's current
                // value comes from the container layer. The text dialog then adds a note that
                // saving writes to the shortcut only.
                val inherited = state.config?.targetKind == RuntimeConfigTargetKind.SHORTCUT &&
                    selectedEntry?.source == RuntimeConfigSource.CONTAINER
                ConfigTextDialog(
                    entry = entry,
                    saving = state.configSaving,
                    inherited = inherited,
                    onSubmitted = { value -> GameDetailConfigCommands.onTextSubmitted(onAction, entry, value) },
                    onDismissRequest = { GameDetailConfigCommands.onFieldRequested(onAction, entry) },
                )
            }
            RuntimeConfigEditor.STRUCTURED -> ConfigStructuredDialog(
                entry = entry,
                saving = state.configSaving,
                onSelected = { parameter, value ->
                    GameDetailConfigCommands.onParameterSelected(onAction, entry, parameter, value)
                },
                onRawSubmitted = { value -> GameDetailConfigCommands.onTextSubmitted(onAction, entry, value) },
                onDismissRequest = { GameDetailConfigCommands.onFieldRequested(onAction, entry) },
            )
            else -> Unit
        }
    }
}


/**
 * Draws one config entry. The list row is wrapped in a Box so that CHOICE and MULTI_CHOICE entries
 * can anchor their spinner menu at the row's bottom-end corner. expanded tells both the value
 * label and the menu whether this entry is the selected field. creationOnly is accepted but not
 * read.
 */
@Composable
private fun ConfigEntryRow(
    entry: RuntimeConfigEntry,
    enabled: Boolean,
    creationOnly: Boolean = false,
    expanded: Boolean,
    onAction: (GameDetailUiAction) -> Unit,
) {
    Box(Modifier.fillMaxWidth()) {
        // The click lambda is remembered on enabled, entry and onAction, so it is rebuilt only
        // when one of those changes. While disabled it does nothing.
        val onClick = remember(enabled, entry, onAction) {
            {
                if (enabled) {
                    // Example: with options "0" and "1" and a value of "1", the toggle sends "0".
                    // If the options are empty or none of them differs from the value, no action
                    // is sent.
                    if (entry.editor == RuntimeConfigEditor.TOGGLE) {
                        // A toggle switches to the first option that differs from the current value.
                        entry.options.firstOrNull { it.value != entry.value }?.let { next ->
                            onAction(GameDetailUiAction.ConfigValueSelected(entry.field, next.value))
                        }
                    } else {
                        // Every non-toggle editor reports the field request. A CHOICE row's
                        // spinner expands, or a dialog opens, only once the state names this field
                        // as the selected one.
                        onAction(GameDetailUiAction.ConfigFieldRequested(entry.field))
                    }
                }
            }
        }
        HandheldListRow(
            onClick = onClick,
            enabled = enabled,
        ) {
            ConfigEntryRowContent(entry, expanded, enabled)
        }
        if (entry.editor == RuntimeConfigEditor.CHOICE || entry.editor == RuntimeConfigEditor.MULTI_CHOICE) {
            Box(Modifier.align(Alignment.BottomEnd).width(handheldSpinnerAnchorWidth)) {
                // In a MULTI_CHOICE menu an item is marked when its value is in selectedValues. In
                // a CHOICE menu only the item equal to entry.value is marked.
                val items = entry.options.map { option ->
                    HandheldSpinnerItem(
                        key = option.value,
                        label = option.label,
                        selected = if (entry.editor == RuntimeConfigEditor.MULTI_CHOICE) option.value in entry.selectedValues else option.value == entry.value,
                    )
                }
                // Dismissing the menu sends the same ConfigFieldRequested action that opening the
                // row sends.
                val onMenuRequest = remember(onAction, entry) {
                    { onAction(GameDetailUiAction.ConfigFieldRequested(entry.field)) }
                }
                val onItemSelected = remember(entry, onAction) {
                    { option: HandheldSpinnerItem ->
                        configEntryRowOptionSelected(entry, onAction, option)
                    }
                }
                HandheldSpinnerMenu(
                    expanded = expanded,
                    items = items,
                    onDismiss = onMenuRequest,
                    onSelect = onItemSelected,
                    enabled = enabled,
                )
            }
        }
    }
}


/**
 * Row for choosing which container the game runs in. A click sends ContainerBindingRequested, and
 * the whole row, including its menu, is disabled while a switch is being saved. The title turns
 * the error colour when the state has no current container label.
 */
@Composable
private fun ContainerBindingRow(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        HandheldListRow(
            onClick = {
                onAction(GameDetailUiAction.ContainerBindingRequested)
            },
            enabled = !state.containerBindingSaving
        ) { _ ->
            Text(
                text = "\u5207\u6362\u5bb9\u5668",
                style = MaterialTheme.typography.bodyMedium,
                color = if (state.currentContainerLabel == null) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Anchors the spinner menu to the bottom end of the row
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .width(handheldSpinnerAnchorWidth)
        ) {
            // The menu opens only while the binding dialog is visible and the options have
            // finished loading, so it never shows a half-loaded list.
            HandheldSpinnerMenu(
                expanded = state.containerBindingDialogVisible &&
                    !state.containerBindingLoading,
                items = state.containerBindingOptions.map { option ->
                    HandheldSpinnerItem(
                        key = option.containerId.toString(),
                        label = option.label,
                        supportingText = option.unavailableReason ?: listOfNotNull(
                            if (option.createsShortcut) {
                                "${option.detail} · 选择后创建游戏快捷方式"
                            } else {
                                option.detail
                            },
                            option.saveNotice
                        ).joinToString(" · "),
                        selected = option.selected,
                        enabled = option.enabled
                    )
                },
                onDismiss = {
                    onAction(GameDetailUiAction.ContainerBindingDismissed)
                },
                onSelect = { item ->
                    item.key.toIntOrNull()?.let { containerId ->
                        onAction(GameDetailUiAction.ContainerBindingSelected(containerId))
                    }
                },
                enabled = !state.containerBindingSaving
            )
        }
    }
    // The notice sits below the row and is composed only when the state provides one.
    state.containerBindingNotice?.let { notice ->
        Text(
            text = notice,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}


// Primary text of the save-profile binding row.
@Composable
private fun SaveProfileBindingRowTitle(
    state: GameDetailUiState,
    rowScope: RowScope,
    enabled: Boolean,
) {
    // with(rowScope) brings the row's scope into reach so that weight(1f) lets the title fill the
    // space beside other row content. When no binding exists, a fixed placeholder is shown.
    with(rowScope) {
    Text(
        text = state.saveBindingCurrentTitle ?: "未设置",
        style = MaterialTheme.typography.bodyLarge,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.weight(1f),
    )
    }
}
// Row that opens a spinner menu for binding the save profile to a catalogue game; the spinner is
// anchored to the row's bottom-end corner.
@Composable
private fun SaveProfileBindingRow(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
) {
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
    HandheldListRow(
        onClick = remember(onAction) { { onAction(GameDetailUiAction.SaveBindingRequested) } },
        enabled = !state.saveBindingSaving,
    ) { SaveProfileBindingRowTitle(state, this, it) }
    // The menu opens only while the save-binding dialog is visible and not loading, and it is
    // disabled during a save, like the row itself.
    Box(modifier = Modifier.align(Alignment.BottomEnd).width(handheldSpinnerAnchorWidth)) {
        HandheldSpinnerMenu(
            expanded = state.saveBindingDialogVisible && !state.saveBindingLoading,
            items = buildList {
                // Keep the current binding selectable even when the catalogue no longer lists it.
                state.saveBindingCurrentCanonicalGameId?.let { currentId ->
                    if (state.saveBindingOptions.none { it.canonicalGameId == currentId }) {
                        // The extra entry is added before the catalogue options, so it appears
                        // first in the menu.
                        add(
                            HandheldSpinnerItem(
                                currentId,
                                "当前绑定（目录未收录）",
                                currentId,
                                true,
                                false,
                            ),
                        )
                    }
                }
                addAll(
                    state.saveBindingOptions.map { option ->
                        HandheldSpinnerItem(
                            key = option.canonicalGameId,
                            label = option.title,
                            supportingText = buildString {
                                // Example: publisher "P", id "g1" and group "A" give "P · g1 · A".
                                // A blank publisher gives "g1 · A".
                                if (option.publisher.isNotBlank()) {
                                    append(option.publisher)
                                    append(" · ")
                                }
                                append(option.canonicalGameId)
                                append(" · ")
                                append(option.compatibilityGroup)
                            },
                            selected = option.selected,
                        )
                    },
                )
            },
            onDismiss = remember(onAction) { { onAction(GameDetailUiAction.SaveBindingDismissed) } },
            onSelect = remember(onAction) {
                { item -> onAction(GameDetailUiAction.SaveBindingSelected(item.key)) }
            },
            enabled = !state.saveBindingSaving,
        )
    }
    }
}


/**
 * Turns dialog callbacks into actions keyed by the entry's field. Both the structured page and the
 * text dialog go through it, so they send identical actions for the same user intent.
 */
internal object GameDetailConfigCommands {
    fun onParameterSelected(
        onAction: (GameDetailUiAction) -> Unit,
        structured: RuntimeConfigEntry,
        parameter: RuntimeConfigParameter,
        value: String,
    ) {
        // The parameter's group and key together name the single parameter that changed within the
        // field.
        onAction(GameDetailUiAction.ConfigParameterValueSelected(structured.field, parameter.group, parameter.key, value))
    }

    fun onTextSubmitted(
        onAction: (GameDetailUiAction) -> Unit,
        structured: RuntimeConfigEntry,
        text: String,
    ) {
        onAction(GameDetailUiAction.ConfigTextSubmitted(structured.field, text))
    }

    /**
     * Used as the dismiss path of both dialogs.
     */
    fun onFieldRequested(onAction: (GameDetailUiAction) -> Unit, structured: RuntimeConfigEntry) {
        onAction(GameDetailUiAction.ConfigFieldRequested(structured.field))
    }
}

// Row content of a config entry: title with an optional shortcut source label,
// then the editor-specific value and, for toggles, the toggle indicator.
@Composable
private fun RowScope.ConfigEntryRowContent(
    entry: RuntimeConfigEntry,
    expanded: Boolean,
    enabled: Boolean,
) {
    // The title column and the value each take weight 1f, so they split the row width evenly.
    // Toggles have no value text, so their column is sized against only the indicator.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = entry.field.label(),
            style = MaterialTheme.typography.bodyMedium,
        )
        // The source label appears only for values set by the game shortcut. Values from the
        // container or the defaults show the title alone.
        if (entry.source == RuntimeConfigSource.SHORTCUT_OVERRIDE ||
            entry.source == RuntimeConfigSource.SHORTCUT_ADDITION
        ) {
            Text(
                text = entry.source.label(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    // Choice editors show the current label through the spinner value, which also reflects the
    // expanded state. Any other non-toggle editor shows settingsValueLabel in at most two lines.
    when (entry.editor) {
        RuntimeConfigEditor.CHOICE,
        RuntimeConfigEditor.MULTI_CHOICE,
        -> HandheldSpinnerValue(
            entry.label,
            expanded,
            Modifier.weight(1f),
            enabled,
        )
        RuntimeConfigEditor.TOGGLE -> Unit
        else -> Text(
            text = entry.settingsValueLabel(),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The indicator reads as on only when the value is exactly "1"; every other value, including
    // an empty one, reads as off.
    if (entry.editor == RuntimeConfigEditor.TOGGLE) {
        HandheldToggleIndicator(
            entry.value == "1",
            Modifier.padding(start = 12.dp),
            enabled,
        )
    }
}


// Cancel / save buttons at the bottom of the config text dialog.
@Composable
private fun ColumnScope.ConfigTextDialogButtons(
    onDismissRequest: () -> Unit,
    saving: Boolean,
    onSubmitted: (String) -> Unit,
    value: MutableState<String>,
) {
    // Both buttons are disabled while saving, so neither can fire again during a save.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        HandheldButton(
            text = "取消",
            onClick = onDismissRequest,
            enabled = !saving,
            primary = false,
        )
        HandheldButton(
            text = "保存",
            onClick = remember(onSubmitted, value) { { submitText(onSubmitted, value) } },
            enabled = !saving,
        )
    }
}

private fun textOf(value: MutableState<String>): String = value.value

private fun submitText(onSubmitted: (String) -> Unit, value: MutableState<String>) = onSubmitted(textOf(value))

/**
 * Reading the section through the MutableState inside item lambdas makes those items recompose
 * when the section changes.
 */
private fun sectionOf(sectionState: MutableState<RuntimeSettingsSection>): RuntimeSettingsSection = sectionState.value

private fun setSection(sectionState: MutableState<RuntimeSettingsSection>, next: RuntimeSettingsSection) {
    sectionState.value = next
}

// Keys of config rows; the fixed item keys of configItems are lower-case with dashes, so they
// never collide with a field name.
private fun entryKey(entry: RuntimeConfigEntry): String = entry.field.name

// Reports the selected field and closes open binding dialogs before switching section.
private fun selectSection(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit,
    sectionState: MutableState<RuntimeSettingsSection>,
    next: RuntimeSettingsSection,
) {
    // A selected field is reported again through ConfigFieldRequested, the same action a row click
    // sends for it.
    state.selectedConfigField?.let { onAction(GameDetailUiAction.ConfigFieldRequested(it)) }
    if (state.containerBindingDialogVisible) {
        onAction(GameDetailUiAction.ContainerBindingDismissed)
    }
    if (state.saveBindingDialogVisible) {
        onAction(GameDetailUiAction.SaveBindingDismissed)
    }
    // The section changes only after the actions are sent. It is not part of GameDetailUiState, so
    // onAction never sees the section itself.
    setSection(sectionState, next)
}

/**
 * Builds the right-hand list for the current section. It always starts with a fixed header, then
 * adds the shortcut-only binding rows in GENERAL, then the filtered config entries, then the
 * legacy rows in ADVANCED.
 */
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
        // The container and save-profile binding rows appear only for games of kind SHORTCUT.
        if (state.game?.kind == LibraryGameKind.SHORTCUT) {
            item("container-binding") {
                ContainerBindingRow(state, onAction)
            }
            item("save-binding") {
                SaveProfileBindingRow(state, onAction)
            }
        }
    }
    // Without a config, only the header and the binding rows are emitted.
    val config = state.config ?: return
    val runtimeFamily = config.entry(RuntimeConfigField.RUNTIME_FAMILY)?.value
    // Decides which preset row appears. With "FEX_ARM64EC" only FEX_PRESET is shown. Any other
    // value, including a missing runtime-family entry (null), shows BOX64_PRESET instead.
    val isFex = runtimeFamily == "FEX_ARM64EC"
    val visibleEntries = config.entries.filter { entry ->
        entry.field.settingsSection() == sectionOf(sectionState) &&
            when (entry.field) {
                // The runtime family and the Wine version are hidden while a shortcut's config is
                // edited, so they are listed only when the config targets a container.
                RuntimeConfigField.RUNTIME_FAMILY,
                RuntimeConfigField.WINE_VERSION,
                -> config.targetKind != RuntimeConfigTargetKind.SHORTCUT
                RuntimeConfigField.BOX64_PRESET -> !isFex
                RuntimeConfigField.FEX_PRESET -> isFex
                else -> true
            }
    }
    // Keys are field names, so each row keeps its identity when entries are filtered differently
    // between sections.
    items(items = visibleEntries, key = { entry -> entryKey(entry) }) { entry ->
        ConfigEntryRow(
            entry = entry,
            enabled = !state.configSaving,
            expanded = entry.field == state.selectedConfigField,
            onAction = onAction,
        )
    }
    // The container settings row always appears in ADVANCED. The legacy shortcut row appears only
    // for shortcut games.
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


/**
 * A thin wrapper that titles the parameter page with the field's label and hands the callbacks
 * through unchanged. error defaults to null.
 */
@Composable
private fun ConfigStructuredDialog(
    entry: RuntimeConfigEntry,
    saving: Boolean,
    onSelected: (RuntimeConfigParameter, String) -> Unit,
    onRawSubmitted: (String) -> Unit,
    onDismissRequest: () -> Unit,
    error: String? = null
) {
    HandheldParameterSettingsPage(
        title = entry.field.label(),
        entry = entry,
        saving = saving,
        error = error,
        onBack = onDismissRequest,
        onParameterSelected = onSelected,
        onRawSubmitted = onRawSubmitted
    )
}

private fun configEntryRowFieldRequested(onAction: (GameDetailUiAction) -> Unit, entry: RuntimeConfigEntry) {
    onAction(GameDetailUiAction.ConfigFieldRequested(entry.field))
}

/**
 * For MULTI_CHOICE, the option's current mark is flipped: tapping a marked option sends enabled =
 * false, and tapping an unmarked one sends true. For any other editor, the option's key becomes
 * the new value.
 */
private fun configEntryRowOptionSelected(
    entry: RuntimeConfigEntry,
    onAction: (GameDetailUiAction) -> Unit,
    option: HandheldSpinnerItem
) {
    if (entry.editor == RuntimeConfigEditor.MULTI_CHOICE) {
        onAction(
            GameDetailUiAction.ConfigOptionToggled(
                field = entry.field,
                optionValue = option.key,
                enabled = !option.selected
            )
        )
    } else {
        onAction(GameDetailUiAction.ConfigValueSelected(entry.field, option.key))
    }
}

/**
 * The edit buffer is remembered on field and value. A new value from the state, for example after
 * a save, replaces whatever was typed, while typing in between survives recomposition.
 */
@Composable
private fun ConfigTextDialog(
    entry: RuntimeConfigEntry,
    saving: Boolean,
    inherited: Boolean,
    onSubmitted: (String) -> Unit,
    onDismissRequest: () -> Unit
) {
    val field = entry.field
    val value = entry.value
    val valueState = remember(field, value) { mutableStateOf(value) }

    // Done on the keyboard and the Save button both submit the current buffer. The field itself is
    // disabled while saving.
    HandheldDialogFrame(
        title = field.label(),
        onDismissRequest = onDismissRequest,
        actions = { ConfigTextDialogButtons(onDismissRequest, saving, onSubmitted, valueState) },
        content = {
            Text(
                text = entry.source.label(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedTextField(
                value = valueState.value,
                // Line breaks are stripped so the value stays on a single line
                onValueChange = { valueState.value = it.replace("\n", "").replace("\r", "") },
                label = { Text(entry.field.label()) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !saving,
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    imeAction = ImeAction.Done,
                    keyboardType = KeyboardType.Text
                ),
                keyboardActions = KeyboardActions(
                    onDone = { onSubmitted(valueState.value) }
                ),
                shape = RoundedCornerShape(8.dp)
            )
            entry.field.inputHint().takeIf(String::isNotEmpty)?.let {
                // The hint is shown only when it is not empty. Fields without their own hint fall
                // back to their label.
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            if (inherited) {
                Text(
                    text = "当前为默认参数层，只保存到游戏快捷方式。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    )
}

/**
 * Exhaustive when without an else, so adding a RuntimeConfigField constant fails compilation until
 * a label is given here.
 */
private fun RuntimeConfigField.label(): String = when (this) {
    RuntimeConfigField.RUNTIME_FAMILY -> "运行环境架构"
    RuntimeConfigField.WINE_VERSION -> "Wine 运行时版本"
    RuntimeConfigField.BOX64_PRESET -> "Box64 性能方案"
    RuntimeConfigField.FEX_PRESET -> "FEXCore 性能方案"
    RuntimeConfigField.SCREEN_SIZE -> "分辨率"
    RuntimeConfigField.FRAME_RATE_LIMIT -> "帧率上限"
    RuntimeConfigField.GRAPHICS_DRIVER -> "图形驱动组合"
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG -> "图形驱动高级参数"
    RuntimeConfigField.DX_WRAPPER -> "DirectX 转译层"
    RuntimeConfigField.DX_WRAPPER_CONFIG -> "DirectX 高级参数"
    RuntimeConfigField.AUDIO_DRIVER -> "音频驱动"
    RuntimeConfigField.AUDIO_DRIVER_CONFIG -> "音频高级参数"
    RuntimeConfigField.WINDOWS_COMPONENTS -> "Windows components"
    RuntimeConfigField.ENV_VARS -> "环境变量"
    RuntimeConfigField.HUD_MODE -> "游戏内性能监控"
    RuntimeConfigField.EXEC_ARGS -> "启动参数"
    RuntimeConfigField.FORCE_FULLSCREEN -> "强制全屏"
    RuntimeConfigField.CONTROLS_PROFILE -> "屏幕输入方案"
    RuntimeConfigField.DINPUT_MAPPER_TYPE -> "DirectInput 映射"
    RuntimeConfigField.PREFERRED_INPUT_API -> "首选输入 API"
}

/**
 * Exhaustive over RuntimeConfigSource, so a new source also needs a label here before the code
 * compiles.
 */
private fun RuntimeConfigSource.label(): String = when (this) {
    RuntimeConfigSource.CONTAINER -> "电脑默认"
    RuntimeConfigSource.SHORTCUT_OVERRIDE -> "游戏覆盖"
    RuntimeConfigSource.SHORTCUT_ADDITION -> "游戏追加"
    RuntimeConfigSource.DEFAULT -> "Caltania 默认"
}

/**
 * Only some fields have a dedicated hint. The else branch returns the field's label.
 */
private fun RuntimeConfigField.inputHint(): String = when (this) {
    RuntimeConfigField.RUNTIME_FAMILY -> "选择 x86_64 仿真引擎；FEX_ARM64EC 需安装 ARM64EC Wine"
    RuntimeConfigField.WINE_VERSION -> "wine-11.0-2-arm64ec 需 FEX_ARM64EC 运行时家族"
    RuntimeConfigField.FEX_PRESET -> "FEX 调优档位；TSO 强一致性可修复部分 DX12 / Vulkan 时序问题"
    RuntimeConfigField.GRAPHICS_DRIVER_CONFIG -> "Caltania 图形配置串；留空使用后端默认值"
    RuntimeConfigField.DX_WRAPPER_CONFIG -> "DXVK / WineD3D / VKD3D 配置串；留空使用默认值"
    RuntimeConfigField.AUDIO_DRIVER_CONFIG -> "音频配置串；留空使用默认值"
    RuntimeConfigField.ENV_VARS -> "以空格分隔，例如 WINEESYNC=1 MESA_DEBUG=silent"
    RuntimeConfigField.EXEC_ARGS -> "追加到 Windows 程序命令后的参数"
    else -> label()
}

// Entries of the advanced section that leave this page for the container's own settings or the
// legacy shortcut options.
@Composable
private fun legacyContainerItem(onAction: (GameDetailUiAction) -> Unit, state: GameDetailUiState) =
    LegacySettingsRow("容器设置", "显示 · 性能 · 画质", !state.configSaving) {
        onAction(GameDetailUiAction.ContainerSettingsRequested)
    }

@Composable
private fun legacyShortcutItem(onAction: (GameDetailUiAction) -> Unit, state: GameDetailUiState) =
    LegacySettingsRow("旧模式启动项", "分辨率 · 顶栏 · WM", !state.configSaving) {
        onAction(GameDetailUiAction.LegacyShortcutOptionsRequested)
    }

/**
 * The title and the detail each take weight 1f, so they share the row width equally.
 */
@Composable
private fun LegacySettingsRow(title: String, detail: String, enabled: Boolean, onClick: () -> Unit) {
    HandheldListRow(onClick = onClick, enabled = enabled) {
        Text(text = title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        Text(text = detail, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
    }
}
