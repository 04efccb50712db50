/*
 * Builds the Compose screens for support-report attachments: the draft's attachment list, a
 * screenshot picker, a screenshot editor with crop and mask controls, a preview dialog, and a
 * read-only view of a sent report. None of these composables changes a draft itself. Each user
 * choice is sent as a SupportAction through onAction, and the UI redraws from the next
 * SupportUiState it is given. Editing controls appear only when no operation is busy, no
 * submission has been attempted and the draft is not reviewed. Screenshot bitmaps are decoded on
 * Dispatchers.Default through produceState, so the image appears only after the decode finishes.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package dev.obnofen.feature.captures

import androidx.compose.foundation.layout.ExperimentalLayoutApi

import androidx.compose.foundation.Image
import androidx.compose.foundation.focusable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.designsystem.HandheldSpinnerMenu
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.core.domain.SupportAttachment
import dev.obnofen.core.domain.SupportReportDetail

import java.text.DateFormat
import java.util.Date

import kotlin.text.Charsets

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun SupportAttachmentSection(
    state: SupportUiState,
    onAction: (SupportAction) -> Unit,
    onPreviewOrigin: (FocusRequester) -> Unit = {},
) {
    // With no draft, nothing renders, not even the section headings.
    val draft = state.draft ?: return
    // Add, remove and omit-runtime controls depend on this flag, but previewing an attachment is
    // blocked only by busy.
    val canEdit = !state.busy && !state.submissionAttempted && !state.reviewed
    val addDiagnosticFocus = remember { FocusRequester() }
    Text(stringResource(R.string.support_attachments), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.support_attachment_warning), style = MaterialTheme.typography.bodySmall)
    if (canEdit) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // At most two screenshots can be attached.
            val screenshots = draft.attachments.count { it.kind == "SCREENSHOT" }
            // The fourth argument, screenshots < 2, becomes false once the draft holds two
            // SCREENSHOT entries, while the diagnostic button beside it has no such limit.
            HandheldButton(
                stringResource(R.string.support_add_screenshot),
                { onAction(SupportAction.ChooseScreenshot) },
                Modifier.testTag("support-add-screenshot"),
                screenshots < 2,
            )
            HandheldButton(
                stringResource(R.string.support_add_diagnostic),
                {
                    // The originating button's FocusRequester is handed over before the action is
                    // sent, so the caller already holds it when the action is handled.
                    onPreviewOrigin(addDiagnosticFocus)
                    onAction(SupportAction.AddDiagnostic)
                },
                Modifier.focusRequester(addDiagnosticFocus),
            )
        }
    }
    draft.attachments.forEachIndexed { index, attachment ->
        val previewFocus = remember(attachment.id) { FocusRequester() }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The index is zero-based, so the first row reads "1.". The size uses integer
            // division: 3,000 bytes shows as 2 KiB, and anything under 1,024 bytes shows as 0.
            // bytes() is called again on every recomposition.
            HandheldButton(
                "${index + 1}. ${attachmentLabel(attachment.kind)} (${attachment.bytes().size / 1024} KiB)",
                {
                    onPreviewOrigin(previewFocus)
                    onAction(SupportAction.PreviewAttachment(attachment))
                },
                Modifier.focusRequester(previewFocus).testTag("support-attachment-${attachment.id}"),
                !state.busy,
            )
            if (canEdit) {
                HandheldButton(
                    stringResource(R.string.support_remove),
                    { onAction(SupportAction.RemoveAttachment(attachment.id)) },
                )
            }
        }
    }
    Text(stringResource(R.string.support_runtime_scope), style = MaterialTheme.typography.bodySmall)
    // Each runtime entry is destructured into label and value and shown read-only, and the button
    // below removes all of them in one action.
    draft.runtimeContext.forEach { (label, value) ->
        Text("$label: $value", style = MaterialTheme.typography.bodySmall)
    }
    // The omit button is hidden when there is no runtime context left to remove.
    if (canEdit && draft.runtimeContext.isNotEmpty()) {
        HandheldButton(stringResource(R.string.support_omit_runtime), { onAction(SupportAction.RemoveRuntimeContext) })
    }
}

@Composable
fun SupportScreenshotPicker(state: SupportUiState, onAction: (SupportAction) -> Unit) {
    Text(stringResource(R.string.support_pick_screenshot), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.support_private_captures))
    // The empty message and the list are mutually exclusive in effect, because forEachIndexed
    // draws nothing for an empty list.
    if (state.candidates.isEmpty()) Text(stringResource(R.string.support_no_screenshot))
    // capturedAt is passed to java.util.Date as epoch milliseconds and formatted in the default
    // locale. The size is truncated to whole KiB like the attachment rows.
    state.candidates.forEachIndexed { index, candidate ->
        HandheldButton(
            "${index + 1}. ${DateFormat.getDateTimeInstance().format(Date(candidate.capturedAt))} · ${candidate.sizeBytes / 1024} KiB",
            { onAction(SupportAction.SelectScreenshot(candidate.id)) },
            enabled = !state.busy,
        )
    }
}

@Composable
private fun CropControl(label: String, value: Int, busy: Boolean, onChange: (Int) -> Unit) {
    // Whether the menu is open is local to this control and resets if the control leaves
    // composition.
    var expanded by remember { mutableStateOf(false) }
    Box(contentAlignment = Alignment.TopStart) {
        // busy only stops the menu from opening, and a menu already open still accepts a
        // selection.
        HandheldButton("$label $value%", { if (!busy) expanded = true })
        // The choices are fixed at 0 to 30 in steps of 5. Each item's key is the number as text
        // and is parsed back in onSelect, so choosing "15%" calls onChange(15).
        HandheldSpinnerMenu(
            expanded,
            listOf(0, 5, 10, 15, 20, 25, 30).map { percent ->
                HandheldSpinnerItem("$percent", "$percent%", selected = percent == value)
            },
            onDismiss = { expanded = false },
            onSelect = { expanded = false; onChange(it.key.toInt()) },
        )
    }
}

@Composable
fun SupportScreenshotEditor(state: SupportUiState, onAction: (SupportAction) -> Unit) {
    // Without an editor state the editor draws nothing.
    val editor = state.screenshotEditor ?: return
    Text(stringResource(R.string.support_edit_image), style = MaterialTheme.typography.titleMedium)
    Text(stringResource(R.string.support_image_edit_warning))
    // The prepared attachment goes through the same decode-and-show path as previews.
    SupportAttachmentImage(editor.prepared, Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 260.dp))
    Text(stringResource(R.string.support_crop_hint))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each side copies the current edits and changes one field, so the other three crop values
        // and the masked cells are kept in the new edits sent with the action.
        CropControl(stringResource(R.string.support_top), editor.edits.cropTop, state.busy) {
            onAction(SupportAction.EditScreenshot(editor.edits.copy(cropTop = it)))
        }
        CropControl(stringResource(R.string.support_bottom), editor.edits.cropBottom, state.busy) {
            onAction(SupportAction.EditScreenshot(editor.edits.copy(cropBottom = it)))
        }
        CropControl(stringResource(R.string.support_left), editor.edits.cropLeft, state.busy) {
            onAction(SupportAction.EditScreenshot(editor.edits.copy(cropLeft = it)))
        }
        CropControl(stringResource(R.string.support_right), editor.edits.cropRight, state.busy) {
            onAction(SupportAction.EditScreenshot(editor.edits.copy(cropRight = it)))
        }
    }
    Text(stringResource(R.string.support_mask_hint))
    // The mask is a 3×3 grid numbered row * 3 + column, giving 0 to 8. For example, zero-based row
    // 2, column 1 is cell 7 and is labelled "3,2".
    repeat(3) { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            repeat(3) { column ->
                val index = row * 3 + column
                val masked = index in editor.edits.maskedCells
                // A press toggles the cell by removing its index from maskedCells if present or
                // adding it if absent, then sends the whole updated edits.
                HandheldButton(
                    "${if (masked) "☑" else "☐"} ${row + 1},${column + 1}",
                    { onAction(SupportAction.EditScreenshot(editor.edits.copy(
                        maskedCells = if (masked) editor.edits.maskedCells - index else editor.edits.maskedCells + index,
                    ))) },
                )
            }
        }
    }
    // AddScreenshot carries no image, so whatever handles it must take the image from the editor
    // held in state.
    HandheldButton(
        stringResource(R.string.support_use_image),
        { onAction(SupportAction.AddScreenshot) },
        enabled = !state.busy,
    )
}

@Composable
fun SupportAttachmentPreview(attachment: SupportAttachment, onDismiss: () -> Unit) {
    val palette = MaterialTheme.colorScheme
    // The close button gets initial focus through RequestHandheldDialogFocus, which is keyed on
    // attachment.id so it runs again for a different attachment.
    val closeFocus = remember { FocusRequester() }
    val bodyFocus = remember { FocusRequester() }
    // Tracks whether focus is inside the text body, only to draw its border.
    var bodyFocused by remember { mutableStateOf(false) }
    val bodyScroll = rememberScrollState()
    // Only the kind "DIAGNOSTIC" turns on reading keys for the frame and the close button's
    // down-key jump, even though any non-screenshot kind is shown as text.
    val diagnosticBody = attachment.kind == "DIAGNOSTIC"
    // The frame and the text body both receive the same bodyScroll, so reading keys handled at
    // either level move one scroll position.
    HandheldDialogFrame(
        title = attachmentLabel(attachment.kind),
        onDismissRequest = onDismiss,
        minWidth = 400.dp,
        maxWidth = 620.dp,
        maxHeight = 440.dp,
        modifier = Modifier.supportReadingKeys(bodyScroll, diagnosticBody),
        actions = {
            val closeHint = stringResource(R.string.captures_close_button)
            // Moving down from the close button enters the diagnostic text.
            val onCloseKey = remember(diagnosticBody) {
                { event: KeyEvent ->
                    if (diagnosticBody && event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown) {
                        // Consuming the key stops the default focus search from moving focus
                        // elsewhere.
                        bodyFocus.requestFocus()
                        true
                    } else {
                        // Every other key, and any key when the body is not diagnostic text,
                        // passes on unhandled.
                        false
                    }
                }
            }
            HandheldButton(
                closeHint,
                onDismiss,
                Modifier.focusRequester(closeFocus).testTag("support-attachment-close").onPreviewKeyEvent(onCloseKey),
            )
            RequestHandheldDialogFocus(closeFocus, key = attachment.id)
        },
    ) {
        // Any kind other than SCREENSHOT falls into the text branch.
        if (attachment.kind == "SCREENSHOT") {
            SupportAttachmentImage(attachment, Modifier.fillMaxWidth().heightIn(min = 140.dp, max = 300.dp))
        } else {
            Text(stringResource(R.string.support_read_keys), style = MaterialTheme.typography.bodySmall)
            // The bytes are decoded as UTF-8 once per attachment instead of on every
            // recomposition.
            val text = remember(attachment) { attachment.bytes().toString(Charsets.UTF_8) }
            // focusRequester and onFocusChanged come before focusable so they see the focus target
            // it creates. The border turns primary while focused, and the scroll is applied last
            // around the text.
            Text(
                text,
                Modifier.fillMaxWidth().heightIn(max = 290.dp)
                    .testTag("support-diagnostic-body")
                    .border(1.dp, if (bodyFocused) palette.primary else Color.Transparent)
                    .focusRequester(bodyFocus)
                    .onFocusChanged { bodyFocused = it.hasFocus }
                    .supportReadingKeys(bodyScroll, true, true)
                    .focusable()
                    .verticalScroll(bodyScroll),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
private fun SupportAttachmentImage(attachment: SupportAttachment, modifier: Modifier) {
    // The state starts as null and is produced again whenever sha256 changes. Until the decode
    // finishes, or if it returns null, the fallback text is shown.
    val image by produceState<ImageBitmap?>(null, attachment.sha256) {
        value = withContext(Dispatchers.Default) { decodeAttachmentBitmap(attachment) }
    }
    image?.let {
        Image(it, stringResource(R.string.support_exact_image), modifier, contentScale = ContentScale.Fit)
    } ?: Text(stringResource(R.string.captures_image_unavailable))
}

@Composable
fun SupportDetailContent(detail: SupportReportDetail) {
    Text(detail.receipt.id, style = MaterialTheme.typography.titleMedium)
    Text("${statusLabel(detail.receipt.status)} · ${detail.receipt.createdAt}")
    if (detail.description.isNotBlank()) Text(detail.description)
    if (detail.reproduction.isNotBlank()) Text(detail.reproduction)
    (detail.diagnostics + detail.runtimeContext).forEach { (label, value) ->
        Text("$label: $value", style = MaterialTheme.typography.bodySmall)
    }
    // Submitted attachments are listed by label and whole KiB only, with no preview or bytes.
    detail.attachments.forEach {
        Text("${attachmentLabel(it.kind)} · ${it.sizeBytes / 1024} KiB", style = MaterialTheme.typography.bodySmall)
    }
    Text(stringResource(R.string.support_replies), style = MaterialTheme.typography.titleMedium)
    if (detail.replies.isEmpty()) Text(stringResource(R.string.support_no_replies))
    detail.replies.forEach { reply ->
        Text(reply.createdAt, style = MaterialTheme.typography.bodySmall)
        Text(reply.message)
        // The fix-version line appears only for replies with a non-blank fixVersion.
        if (reply.fixVersion.isNotBlank()) Text(stringResource(R.string.support_fix_version, reply.fixVersion))
    }
}

/**
 * Any kind other than SCREENSHOT gets the diagnostic label.
 */
@Composable
private fun attachmentLabel(kind: String): String =
    stringResource(if (kind == "SCREENSHOT") R.string.support_screenshot else R.string.support_diagnostic)
