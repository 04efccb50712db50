/*
 * Shows a runtime session notice as a handheld dialog: the notice's title, its message coloured by
 * severity, and a row of right-aligned buttons. The acknowledge button and the frame's own dismiss
 * both call onDismissRequest. A second button appears only when both the notice and the caller
 * allow the Box64 fallback. Focus goes to the acknowledge button once per session id.
 */
package com.caltania.winns.runtime.session

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus

@Composable
public fun RuntimeSessionNoticeDialog(
    notice: RuntimeSessionNotice,
    onDismissRequest: () -> Unit,
    onFallbackToBox64: (() -> Unit)? = null,
) {
    // Keyed on sessionId, so the same requester survives recomposition within one session, and a
    // notice with a new session id gets a fresh one.
    val acknowledgementFocus = remember(notice.sessionId) { FocusRequester() }
    HandheldDialogFrame(
        title = notice.title,
        onDismissRequest = onDismissRequest,
        maxWidth = 400.dp,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Both checks are needed: a notice that offers fallback still hides the button
                // when the caller passes no callback, and a callback alone never shows it.
                if (notice.fallbackToBox64Available && onFallbackToBox64 != null) {
                    HandheldButton(
                        text = "回退至 Box64 运行",
                        onClick = onFallbackToBox64,
                        modifier = Modifier
                            .widthIn(min = 130.dp)
                            .testTag("winns-runtime-result-fallback-box64"),
                    )
                }
                // This button is always shown and gets the focus that RequestHandheldDialogFocus
                // requests below, keyed on the same sessionId as the requester.
                HandheldButton(
                    text = "知道了",
                    onClick = onDismissRequest,
                    modifier = Modifier
                        .widthIn(min = 90.dp)
                        .focusRequester(acknowledgementFocus)
                        .testTag("winns-runtime-result-acknowledge"),
                )
            }
            RequestHandheldDialogFocus(acknowledgementFocus, key = notice.sessionId)
        },
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The when has no else, so it compiles only while these two branches cover every
            // Severity value; a new value needs a colour here.
            Text(
                text = notice.message,
                modifier = Modifier.testTag("winns-runtime-result-message"),
                color = when (notice.severity) {
                    RuntimeSessionNotice.Severity.WARNING -> HandheldDialogColors.primaryText
                    RuntimeSessionNotice.Severity.ERROR -> HandheldDialogColors.error
                },
                style = MaterialTheme.typography.bodyLarge.copy(fontSize = 14.sp, lineHeight = 20.sp),
            )
        }
    }
}
