/*
 * Shows a confirmation dialog inside HandheldDialogFrame. The message scrolls in the content slot,
 * and a row below it holds a safe button wired to onDismiss and a destructive button wired to
 * onConfirm. The busy flag is the shared state: while it is true, both buttons, frame dismissal
 * and the focus request are all turned off. The frame's dismiss request defaults to the same
 * onDismiss callback as the safe button, so frame dismissal and the safe button act the same
 * unless the caller passes onDismissRequest.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Destructive-action confirmation with explicit safe and destructive choices.
 *
 * The safe action owns initial focus and handles dismissal by default.
 */
@Composable
public fun HandheldConfirmationDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    dismissLabel: String? = null,
    dismissModifier: Modifier = Modifier,
    confirmModifier: Modifier = Modifier,
    busy: Boolean = false,
    minWidth: Dp = 320.dp,
    maxWidth: Dp = 460.dp,
    maxHeight: Dp = 480.dp,
    onDismissRequest: () -> Unit = onDismiss,
) {
    // Remembered so the same requester survives recomposition. It is attached to the safe button
    // in DialogActions and also handed to RequestHandheldDialogFocus, so both refer to one focus
    // target.
    val safeActionFocusRequester: FocusRequester = remember { FocusRequester() }
    // A null dismissLabel falls back to the localized cancel string resource.
    val resolvedSafeActionLabel: String =
        dismissLabel ?: stringResource(R.string.handheld_cancel)

    // dismissEnabled is the negation of busy, so dismissal through the frame is blocked while busy
    // is true.
    HandheldDialogFrame(
        title = title,
        onDismissRequest = onDismissRequest,
        modifier = modifier,
        dismissEnabled = !busy,
        minWidth = minWidth,
        maxWidth = maxWidth,
        maxHeight = maxHeight,
        content = {
            Text(
                text = message,
                modifier = Modifier.verticalScroll(rememberScrollState()),
                color = HandheldDialogColors.primaryText,
                style = MaterialTheme.typography.bodyLarge.copy(
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                ),
            )
        },
        actions = {
            DialogActions(
                safeActionLabel = resolvedSafeActionLabel,
                destructiveActionLabel = confirmText,
                busy = busy,
                safeActionFocusRequester = safeActionFocusRequester,
                safeActionModifier = dismissModifier,
                destructiveActionModifier = confirmModifier,
                onSafeAction = onDismiss,
                onDestructiveAction = onConfirm,
            )
            RequestHandheldDialogFocus(
                focusRequester = safeActionFocusRequester,
                enabled = !busy,
            )
        },
    )
}

/**
 * Lays out the safe and destructive choices side by side. Both buttons take enabled from busy, so
 * while busy neither choice can fire.
 */
@Composable
private fun DialogActions(
    safeActionLabel: String,
    destructiveActionLabel: String,
    busy: Boolean,
    safeActionFocusRequester: FocusRequester,
    safeActionModifier: Modifier,
    destructiveActionModifier: Modifier,
    onSafeAction: () -> Unit,
    onDestructiveAction: () -> Unit,
) {
    // If the two buttons differ in height, Alignment.Top makes their tops line up.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The caller's safeActionModifier comes first, then weight(1f) and the focus requester are
        // appended, so the caller cannot drop them. With weight 1f on both buttons, each takes
        // half of the width left after the 10.dp gap.
        HandheldButton(
            text = safeActionLabel,
            onClick = onSafeAction,
            modifier = safeActionModifier.weight(1f).focusRequester(safeActionFocusRequester),
            enabled = !busy,
            primary = false,
        )

        // primary = true marks the destructive choice. It has no focus requester, so the request
        // targets only the safe button.
        HandheldButton(
            text = destructiveActionLabel,
            onClick = onDestructiveAction,
            modifier = destructiveActionModifier.weight(1f),
            enabled = !busy,
            primary = true,
        )
    }
}
