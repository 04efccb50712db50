/*
 * Renders a detail dialog for one artifact with a media box, a type-and-size line, an optional
 * export warning, and Close, Export and Preview actions. The caller owns all state and passes busy
 * plus three callbacks. The dialog only picks what to render from item.kind and item.mimeType.
 * While busy, every button is disabled and the focus request onto Close is switched off.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.core.model.ArtifactKind

@Composable
fun CaptureDetailsDialog(
    item: ArtifactItemUi,
    busy: Boolean,
    onPreview: () -> Unit,
    onExport: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on item.id so each item gets a fresh requester, matching the key given to
    // RequestHandheldDialogFocus below.
    val closeFocus = remember(item.id) { FocusRequester() }
    // Only CAPTURE gets the screenshot label, and every other kind falls to the diagnostic report
    // label.
    val kind =
        stringResource(
            if (item.kind == ArtifactKind.CAPTURE) {
                R.string.captures_type_screenshot
            } else {
                R.string.captures_type_diagnostic_report
            },
        )
    HandheldDialogFrame(
        title = item.name,
        onDismissRequest = onDismiss,
        minWidth = 300.dp,
        maxWidth = 380.dp,
        actions = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
            ) {
                // Close holds the focus requester, so it receives initial focus once the dialog is
                // not busy.
                HandheldButton(
                    stringResource(R.string.captures_close_button),
                    onDismiss,
                    modifier = Modifier.focusRequester(closeFocus).testTag("obnofen-action-captures-details-close"),
                    enabled = !busy,
                    primary = false,
                )
                HandheldButton(
                    stringResource(R.string.captures_export_button),
                    onExport,
                    modifier = Modifier.testTag("obnofen-action-captures-details-export"),
                    enabled = !busy,
                    primary = false,
                )
                // Preview depends on MIME type, not kind. For example, text/plain or image/png
                // show it, but application/pdf does not.
                if (item.canTextPreview() || item.mimeType.startsWith("image/")) {
                    HandheldButton(
                        stringResource(R.string.captures_preview_button),
                        onPreview,
                        modifier = Modifier.testTag("obnofen-action-captures-details-preview"),
                        enabled = !busy,
                    )
                }
            }
            RequestHandheldDialogFocus(closeFocus, enabled = !busy, key = item.id)
        },
    ) {
        Column(
            Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Shared by the image and both thumbnail paths so the box keeps one size. In a
            // 300dp-wide column it is 216dp wide and 121.5dp tall.
            val mediaModifier =
                Modifier
                    .fillMaxWidth(0.72f)
                    .aspectRatio(16f / 9f)
                    .testTag("obnofen-captures-details-thumbnail")
            // Both conditions are required, so a diagnostic report with an image type still gets
            // the static thumbnail. A failed image load also falls back to it.
            if (item.kind == ArtifactKind.CAPTURE && item.mimeType.startsWith("image/")) {
                AsyncGameImage(
                    model = item.previewUri,
                    contentDescription = item.name,
                    modifier = mediaModifier,
                    fallback = { CaptureThumbnail(item.kind, mediaModifier) },
                )
            } else {
                CaptureThumbnail(item.kind, mediaModifier)
            }
            Text(
                "$kind · ${item.sizeLabel}",
                style = MaterialTheme.typography.bodyMedium,
                color = HandheldDialogColors.secondaryText,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The export warning is shown only for diagnostic reports.
            if (item.kind == ArtifactKind.DIAGNOSTIC_REPORT) {
                Text(
                    stringResource(R.string.captures_export_warning),
                    style = MaterialTheme.typography.bodySmall,
                    color = HandheldDialogColors.secondaryText,
                )
            }
        }
    }
}

/**
 * JSON needs an exact match, so application/json; charset=utf-8 returns false, while any value
 * starting with text/ returns true.
 */
fun ArtifactItemUi.canTextPreview(): Boolean = mimeType == "application/json" || mimeType.startsWith("text/")
