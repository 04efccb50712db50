/*
 * Shows one capture preview in a handheld dialog frame whose only action is a close button, and
 * both that button and a dismiss request call onDismiss. The close button gets focus through a
 * remembered FocusRequester, requested again whenever the preview title changes. The body shows
 * the image when the preview has a non-blank image URI, and otherwise shows the preview's text
 * content.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.AsyncGameImage
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogColors
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus

@Composable
fun CapturePreviewDialog(preview: ArtifactPreviewUi, onDismiss: () -> Unit) {
    // Remembered so the same requester survives recomposition; it is shared by the button modifier
    // and the focus request below.
    val closeFocus = remember { FocusRequester() }
    HandheldDialogFrame(
        title = preview.title,
        onDismissRequest = onDismiss,
        maxWidth = 400.dp,
        maxHeight = 390.dp,
        actions = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top,
            ) {
                HandheldButton(
                    text = stringResource(R.string.captures_close_button),
                    onClick = onDismiss,
                    modifier = Modifier.focusRequester(closeFocus),
                )
            }
            RequestHandheldDialogFocus(closeFocus, key = preview.title)
        },
    ) {
        // A URI that is empty or only whitespace picks the text branch, so a preview with both an
        // image and content shows only the image.
        if (preview.imageUri.isNotBlank()) {
            // Height is held to 160–260 dp, inside the frame's 390 dp maximum, and
            // ContentScale.Fit keeps the whole image visible.
            AsyncGameImage(
                model = preview.imageUri,
                contentDescription = preview.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 160.dp, max = 260.dp),
                contentScale = ContentScale.Fit,
                fallback = {},
            )
        } else {
            // Long text scrolls inside its 140–240 dp box instead of growing the dialog.
            Text(
                text = preview.content,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 140.dp, max = 240.dp)
                    .verticalScroll(rememberScrollState()),
                color = HandheldDialogColors.primaryText,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
