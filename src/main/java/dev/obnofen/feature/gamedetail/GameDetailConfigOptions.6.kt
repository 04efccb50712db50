package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldSpinnerValue
import dev.obnofen.core.designsystem.HandheldToggleIndicator
import dev.obnofen.core.designsystem.settingsValueLabel
import dev.obnofen.core.domain.RuntimeConfigEditor
import dev.obnofen.core.domain.RuntimeConfigEntry
import dev.obnofen.core.domain.RuntimeConfigParameter
import dev.obnofen.core.domain.RuntimeConfigSource

internal object GameDetailConfigCommands {
    fun onParameterSelected(
        onAction: (GameDetailUiAction) -> Unit,
        structured: RuntimeConfigEntry,
        parameter: RuntimeConfigParameter,
        value: String,
    ) {
        // Group and key are passed along because one field can hold several parameters.
        onAction(GameDetailUiAction.ConfigParameterValueSelected(structured.field, parameter.group, parameter.key, value))
    }

    fun onTextSubmitted(
        onAction: (GameDetailUiAction) -> Unit,
        structured: RuntimeConfigEntry,
        text: String,
    ) {
        onAction(GameDetailUiAction.ConfigTextSubmitted(structured.field, text))
    }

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
    // The title and the value both take weight 1f, so they split the free width evenly. For
    // toggles the title takes all of it except the indicator.
    Column(modifier = Modifier.weight(1f)) {
        Text(
            text = label(entry.field),
            style = MaterialTheme.typography.bodyMedium,
        )
        // Only shortcut-derived entries get a source label. Every other source shows the title
        // alone.
        if (entry.source == RuntimeConfigSource.SHORTCUT_OVERRIDE ||
            entry.source == RuntimeConfigSource.SHORTCUT_ADDITION
        ) {
            Text(
                text = label(entry.source),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
    when (entry.editor) {
        RuntimeConfigEditor.CHOICE,
        RuntimeConfigEditor.MULTI_CHOICE,
        -> HandheldSpinnerValue(
            entry.label,
            expanded,
            Modifier.weight(1f),
            enabled,
        )
        // Toggles show no value text, because the indicator below stands in for it.
        RuntimeConfigEditor.TOGGLE -> Unit
        else -> Text(
            text = settingsValueLabel(entry),
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
    // The indicator shows on only when the value is exactly "1"; any other string, including an
    // empty one, shows off. It comes after the value so it sits at the row's end.
    if (entry.editor == RuntimeConfigEditor.TOGGLE) {
        HandheldToggleIndicator(
            entry.value == "1",
            Modifier.padding(start = 12.dp),
            enabled,
        )
    }
}
