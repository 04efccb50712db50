/*
 * Renders a confirmation dialog for a storage cleanup, drawn entirely from a
 * StorageCleanupDialogState snapshot plus confirm, dismiss and optional keep callbacks. The
 * scrolling body stacks the message, optional status and error, a progress bar while busy, a
 * collapsible details list, and a note when nothing can be confirmed. The action row holds an
 * optional keep button, then dismiss, then confirm. While state.busy is true, frame dismissal,
 * every button and the details toggle are disabled, so the dialog cannot be closed until the
 * caller clears busy.
 */
package dev.obnofen.feature.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus

@Composable
fun StorageCleanupDialog(
  state: StorageCleanupDialogState,
  onConfirm: () -> Unit,
  onDismiss: () -> Unit,
  onKeep: () -> Unit = {},
) {
  // Keyed on title and details, so a new title or a changed details list collapses the list again,
  // while other state changes such as busy or statusMessage keep the user's toggle.
  var detailsExpanded by remember(state.title, state.details) { mutableStateOf(false) }
  // Remembered without keys so one requester survives recomposition and stays bound to the dismiss
  // button that receives initial focus.
  val safeActionFocus = remember { FocusRequester() }
  // The frame gets zero body padding because the Column below applies its own padding inside the
  // scroll container.
  HandheldDialogFrame(
    title = state.title,
    onDismissRequest = onDismiss,
    dismissEnabled = !state.busy,
    minWidth = 340.dp,
    maxWidth = 520.dp,
    maxHeight = 540.dp,
    bodyPadding = PaddingValues(0.dp),
    content = {
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .verticalScroll(rememberScrollState())
          .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          text = state.message,
          color = HandheldDialogColors.primaryText,
          style = MaterialTheme.typography.bodyMedium,
        )
        state.statusMessage?.let { status ->
          Text(
            text = status,
            color = HandheldDialogColors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // Only a non-null errorMessage adds this tinted surface; the test tag lets UI tests find
        // it.
        state.errorMessage?.let { message ->
          Surface(
            modifier = Modifier
              .fillMaxWidth()
              .testTag("obnofen-storage-cleanup-error"),
            shape = MaterialTheme.shapes.small,
            color = MaterialTheme.colorScheme.errorContainer,
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
          ) {
            Text(
              text = message,
              modifier = Modifier.padding(10.dp),
              style = MaterialTheme.typography.bodySmall,
            )
          }
        }
        // With no progress value passed, the bar is indeterminate, and a fixed status line sits
        // beneath it for the whole busy period.
        if (state.busy) {
          LinearProgressIndicator(
            modifier = Modifier
              .fillMaxWidth()
              .testTag("obnofen-storage-cleanup-progress"),
          )
          Text(
            text = "正在清理并重新扫描存储空间…",
            color = HandheldDialogColors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
          )
        }
        // The toggle appears only when there are details, and it is disabled while busy, though a
        // list that is already expanded stays visible.
        if (state.details.isNotEmpty()) {
          HandheldButton(
            text = if (detailsExpanded) "收起明细" else "查看明细",
            onClick = { detailsExpanded = !detailsExpanded },
            modifier = Modifier.testTag("obnofen-storage-cleanup-details-toggle"),
            enabled = !state.busy,
            primary = false,
          )
          if (detailsExpanded) {
            Surface(
              modifier = Modifier
                .fillMaxWidth()
                .testTag("obnofen-storage-cleanup-details"),
              shape = MaterialTheme.shapes.small,
              color = HandheldDialogColors.row,
            ) {
              Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
              ) {
                state.details.forEach { detail ->
                  Text(
                    text = "• $detail",
                    color = HandheldDialogColors.secondaryText,
                    style = MaterialTheme.typography.bodySmall,
                  )
                }
              }
            }
          }
        }
        // The empty-state hint needs all three conditions, so it never competes with the progress
        // bar or an error; for example, canConfirm false, busy false and errorMessage "x" hides
        // it.
        if (!state.canConfirm && !state.busy && state.errorMessage == null) {
          Text(
            text = "当前没有经过安全确认的可清理内容。",
            color = HandheldDialogColors.secondaryText,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
          )
        }
      }
    },
    actions = {
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // The keep button exists only for installer prompts, and it calls onKeep, which defaults
        // to a no-op.
        if (state.installerPrompt) {
          HandheldButton(
            text = "保留",
            onClick = onKeep,
            modifier = Modifier.weight(1f),
            enabled = !state.busy,
            primary = false,
          )
        }
        // Every button takes weight 1f, so two or three buttons split the row width equally.
        HandheldButton(
          text = state.dismissLabel,
          onClick = onDismiss,
          modifier = Modifier
            .weight(1f)
            .focusRequester(safeActionFocus),
          enabled = !state.busy,
          primary = false,
        )
        // Confirm needs both an idle state and canConfirm, so a finished scan with nothing
        // approved still leaves it disabled.
        HandheldButton(
          text = state.confirmLabel,
          onClick = onConfirm,
          modifier = Modifier.weight(1f),
          enabled = !state.busy && state.canConfirm,
        )
      }
      // Initial focus goes to the non-destructive action.
      RequestHandheldDialogFocus(
        focusRequester = safeActionFocus,
        enabled = !state.busy,
        key = state.busy,
      )
    },
  )
}
