package dev.obnofen.feature.gamedetail

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import dev.obnofen.core.designsystem.HandheldListRow
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.designsystem.HandheldSpinnerMenu
import dev.obnofen.core.designsystem.handheldSpinnerAnchorWidth

// Primary text of the save-profile binding row.
@Composable
private fun SaveProfileBindingRowTitle(
    state: GameDetailUiState,
    rowScope: RowScope,
    enabled: Boolean,
) {
    // Modifier.weight is only available inside RowScope, so the title re-enters the row's scope to
    // take the remaining width and ellipsize instead of pushing other row content out.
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
    // The row and the menu are both disabled while saveBindingSaving is set, so no new request or
    // selection can be sent until the save completes.
    HandheldListRow(
        onClick = remember(onAction) { { onAction(GameDetailUiAction.SaveBindingRequested) } },
        enabled = !state.saveBindingSaving,
        content = { SaveProfileBindingRowTitle(state, this@HandheldListRow, it) },
    )
    Box(modifier = Modifier.align(Alignment.BottomEnd).width(handheldSpinnerAnchorWidth)) {
        // The menu stays hidden while options are loading, even when the dialog flag is already
        // set.
        HandheldSpinnerMenu(
            expanded = state.saveBindingDialogVisible && !state.saveBindingLoading,
            items = buildList {
                // Keep the current binding selectable even when the catalogue no longer lists it.
                state.saveBindingCurrentCanonicalGameId?.let { currentId ->
                    if (state.saveBindingOptions.none { it.canonicalGameId == currentId }) {
                        // This fallback entry is added before the catalogue options, so it always
                        // appears first and shows the id itself as its subtitle.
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
                                // A blank publisher drops its separator: "g1 · A" rather than " ·
                                // g1 · A".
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
