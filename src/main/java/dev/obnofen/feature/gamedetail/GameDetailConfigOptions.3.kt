package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.obnofen.core.designsystem.HandheldListRow
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.designsystem.HandheldSpinnerMenu
import dev.obnofen.core.designsystem.handheldSpinnerAnchorWidth

@Composable
private fun ContainerBindingRow(
    state: GameDetailUiState,
    onAction: (GameDetailUiAction) -> Unit
) {
    Box(modifier = Modifier.fillMaxWidth()) {
        // The row and menu are both disabled while a binding is saving, so no second change is
        // sent mid-save.
        HandheldListRow(
            onClick = {
                onAction(GameDetailUiAction.ContainerBindingRequested)
            },
            enabled = !state.containerBindingSaving
        ) { _ ->
            Text(
                text = "\u5207\u6362\u5bb9\u5668",
                style = MaterialTheme.typography.bodyMedium,
                color = if (state.activeContainerId == null) {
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
            // The menu stays closed while options are still loading, even if the dialog was
            // requested.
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
                        onAction(GameDetailUiAction.ContainerBindingChanged(containerId))
                    }
                },
                enabled = !state.containerBindingSaving
            )
        }
    }
    // The notice is emitted after the Box, so the caller's layout decides where it appears.
    state.containerBindingNotice?.let { notice ->
        Text(
            text = notice,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
