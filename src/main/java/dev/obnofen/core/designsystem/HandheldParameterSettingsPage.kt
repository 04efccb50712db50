/*
 * Renders one runtime config entry as a handheld settings page, with a list row per parameter and
 * a dialog for raw or free-text editing. Toggle rows send their new value straight to
 * onParameterSelected. Choice rows open an anchored spinner menu, and text rows open the text
 * dialog. Both are driven by one selectedKey state holding a group/key pair. A separate raw flag,
 * set by the X action button or the X key, opens the same dialog on the entry's whole value. Every
 * edit control is disabled while saving is true.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigParameter

@Composable
fun HandheldParameterSettingsPage(
    title: String,
    entry: RuntimeConfigEntry,
    saving: Boolean,
    onBack: () -> Unit,
    onParameterSelected: (RuntimeConfigParameter, String) -> Unit,
    onRawSubmitted: (String) -> Unit,
    error: String? = null
) {
    // Keyed by entry.field, so moving to another entry clears the open menu or dialog selection.
    var selectedKey by remember(entry.field) { mutableStateOf<Pair<Int, String>?>(null) }
    var raw by remember(entry.field) { mutableStateOf(false) }
    val initialFocus = remember(entry.field) { FocusRequester() }
    // Looked up again on each recomposition, so this is null when the list no longer holds the
    // selected group/key pair.
    val selected = entry.parameters.firstOrNull { selectedKey == it.group to it.key }

    HandheldSettingsPage(
        title = title,
        onBack = onBack,
        modifier = Modifier.onPreviewKeyEvent { event ->
            if (event.key == Key.ButtonX && !raw && selected?.editor != RuntimeConfigEditor.TEXT) {
                if (!saving && event.type == KeyEventType.KeyUp) raw = true
                true
            } else false
        },
        status = error ?: when {
            saving -> "正在保存…"
            else -> "更改自动保存 · 显示当前后端支持的参数"
        },
        statusIsError = error != null,
        actions = {
            HandheldActionButton(
                HandheldActionHint("X", "原始配置"),
                { raw = true },
                enabled = !saving,
                density = HandheldActionDensity.COMPACT
            )
        }
    ) {
        LazyColumn(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth()
        ) {
            // LazyColumn rejects duplicate keys, so each group and key pair must be unique within
            // entry.parameters.
            items(entry.parameters, key = { "${it.group}:${it.key}" }) { parameter ->
                val expanded = selectedKey == parameter.group to parameter.key
                Box(Modifier.fillMaxWidth()) {
                    HandheldListRow(
                        onClick = {
                            if (parameter.editor == RuntimeConfigEditor.TOGGLE) {
                                // Sends the first option whose value differs from the current one.
                                // With options "0" and "1" and a current value of "1", it sends
                                // "0". With no differing option, nothing is sent.
                                parameter.options
                                    .firstOrNull { it.value != parameter.value }
                                    ?.let { onParameterSelected(parameter, it.value) }
                            } else {
                                // For a CHOICE editor this expands the spinner below. For a TEXT
                                // editor it opens the dialog further down.
                                selectedKey = parameter.group to parameter.key
                            }
                        },
                        modifier = if (parameter == entry.parameters.firstOrNull()) Modifier.focusRequester(initialFocus) else Modifier,
                        enabled = !saving
                    ) {
                        Text(parameter.label, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
                        val selectedOption = parameter.options.firstOrNull { it.value == parameter.value }
                        // A value that matches no option is shown as its raw value.
                        val selectedLabel = selectedOption?.label ?: parameter.value
                        when (parameter.editor) {
                            RuntimeConfigEditor.CHOICE -> HandheldSpinnerValue(selectedLabel, expanded, Modifier.weight(1f), !saving)
                            RuntimeConfigEditor.TOGGLE -> HandheldToggleIndicator(parameter.value == "1" || parameter.value == "3", enabled = !saving)
                            else -> Text(
                                selectedLabel,
                                modifier = Modifier.weight(1f),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                    if (parameter.editor == RuntimeConfigEditor.CHOICE) {
                        // Anchoring the menu at the row's bottom end makes it open beneath the
                        // value column.
                        Box(Modifier.align(Alignment.BottomEnd).width(handheldSpinnerAnchorWidth)) {
                            HandheldSpinnerMenu(
                                expanded = expanded,
                                onDismiss = { selectedKey = null },
                                items = parameter.options.map { HandheldSpinnerItem(it.value, it.label, selected = it.value == parameter.value) },
                                onSelect = { item ->
                                    onParameterSelected(parameter, item.key)
                                    selectedKey = null
                                },
                                enabled = !saving
                            )
                        }
                    }
                }
            }
        }
    }
    // Keyed by entry.field, so focus moves to the first row again when the entry changes, and only
    // if there are parameters.
    RequestHandheldDialogFocus(initialFocus, entry.parameters.isNotEmpty(), entry.field)
    // When raw is true, the raw content wins over any selected text parameter for the dialog's
    // title, hint, seed value and submit target.
    if (raw || selected?.editor == RuntimeConfigEditor.TEXT) {
        // Keyed on raw and the selection, so the draft is seeded again whenever the dialog
        // switches targets.
        var value by remember(raw, selected?.group, selected?.key) {
            mutableStateOf(if (raw) entry.value else selected!!.value)
        }
        fun dismiss() {
            raw = false
            selectedKey = null
        }
        fun submit() {
            // The dialog closes right after the callback returns and does not wait for the save to
            // finish.
            if (raw) onRawSubmitted(value) else onParameterSelected(selected!!, value)
            dismiss()
        }
        HandheldDialogFrame(
            title = if (raw) "原始配置" else selected!!.label,
            onDismissRequest = ::dismiss,
            dismissEnabled = !saving,
            actions = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End), modifier = Modifier.fillMaxWidth()) {
                    HandheldButton("取消", ::dismiss, enabled = !saving)
                    HandheldButton("保存", ::submit, enabled = !saving)
                }
            }
        ) {
            HandheldDialogTextField(
                value,
                { next -> value = next.replace("\n", "").replace("\r", "") },
                if (raw) "保留未识别字段，请谨慎修改" else selected!!.key,
                enabled = !saving,
                onDone = if (saving) null else ::submit
            )
        }
    }
}
