/*
 * Shows a dialog that lists groups and marks each one that contains the given game, letting the
 * user toggle membership one group at a time. Each row's check state comes from whether the
 * group's gameIds hold gameId. A click hands the whole group to onMembershipToggled, which decides
 * what changes. While busy is true, every row is disabled, and the Done button simply dismisses
 * the dialog. The dialog saves nothing itself; changes appear only when the caller passes in
 * updated groups.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldDialogRow
import dev.obnofen.core.designsystem.HandheldSelectionMark
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.library.GameGroupUi
import dev.obnofen.feature.library.R

@Composable
fun LibraryMembershipDialog(
    gameId: GameId,
    groups: List<GameGroupUi>,
    busy: Boolean,
    onMembershipToggled: (GameGroupUi) -> Unit,
    onDismissRequest: () -> Unit,
) {
    // The FocusRequester is remembered so the same instance survives recomposition, which lets
    // RequestHandheldDialogFocus target the button it is attached to.
    val doneFocus = remember { FocusRequester() }
    HandheldDialogFrame(
        title = stringResource(R.string.library_choose_groups),
        onDismissRequest = onDismissRequest,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                // Done stays enabled while busy, so the dialog can be closed during a pending
                // toggle.
                HandheldButton(
                    text = stringResource(R.string.library_done_button),
                    onClick = onDismissRequest,
                    modifier = Modifier.focusRequester(doneFocus),
                )
            }
            // Move focus to the done button again whenever the dialog opens for another game.
            RequestHandheldDialogFocus(doneFocus, key = gameId)
        },
    ) {
        // With no groups there is nothing to toggle, so a secondary-coloured message replaces the
        // list.
        if (groups.isEmpty()) {
            Text(
                text = stringResource(R.string.library_choose_groups_empty),
                color = HandheldDialogColors.secondaryText,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            // The height is capped at 340dp, so longer lists scroll inside the dialog instead of
            // pushing the actions off screen.
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 340.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Rows are keyed by group id so focus and state follow a group when the list
                // reorders; ids must be unique, because LazyColumn rejects duplicate keys.
                items(groups, key = { it.id.value }) { group ->
                    val included = gameId in group.gameIds
                    MembershipRow(
                        label = group.name,
                        included = included,
                        enabled = !busy,
                        onClick = { onMembershipToggled(group) },
                    )
                }
            }
        }
    }
}

/**
 * Renders one toggleable row with its label, bold weight and selection mark driven by the included
 * and enabled flags.
 */
@Composable
private fun MembershipRow(
    label: String,
    included: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // The merged state description lets accessibility services read the label with its selected or
    // not selected state.
    val selectedLabel = stringResource(
        if (included) R.string.library_selected else R.string.library_not_selected,
    )
    HandheldDialogRow(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) { stateDescription = selectedLabel },
        enabled = enabled,
        selected = included,
    ) { focused ->
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = if (enabled) {
                HandheldDialogColors.primaryText
            } else {
                // Disabled rows use the secondary colour at 45% alpha, so they look dimmer than
                // the empty-list message.
                HandheldDialogColors.secondaryText.copy(alpha = 0.45f)
            },
            fontWeight = if (included || focused) FontWeight.SemiBold else FontWeight.Normal,
            style = MaterialTheme.typography.bodyLarge,
        )
        HandheldSelectionMark(selected = included, enabled = enabled)
    }
}
