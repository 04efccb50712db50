/*
 * Builds the support-report screen, in which a route wires a SupportReportPort into a view model,
 * collects its state and passes that state to a stateless screen. The screen renders only from
 * SupportUiState and sends every user intent back as a SupportAction. It picks one body by
 * checking state flags in a fixed priority: screenshot editor, screenshot picker, report detail,
 * the home list with history, the draft form, then the review. Back handling unwinds the same
 * layers from the innermost outward before leaving. The recovery, withdrawal and discard
 * confirmation dialogs are composed after the main column, and focus targets are recomputed from
 * state on each composition.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package dev.obnofen.feature.captures

import androidx.compose.foundation.layout.ExperimentalLayoutApi

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldConfirmationDialog
import dev.obnofen.core.designsystem.HandheldShellMetrics
import dev.obnofen.core.designsystem.HandheldSpinnerItem
import dev.obnofen.core.designsystem.HandheldSpinnerMenu
import dev.obnofen.core.designsystem.HandheldTextField
import dev.obnofen.core.designsystem.RequestHandheldDialogFocus
import dev.obnofen.core.designsystem.handheldBackKey
import dev.obnofen.core.domain.SupportReportPort
import dev.obnofen.core.domain.SupportReportPrivacy

/**
 * Keeps the view model in a store owned by this route rather than by the enclosing activity or
 * navigation entry, so each visit to the route gets its own model.
 */
@Composable
fun SupportReportRoute(port: SupportReportPort, onBack: () -> Unit) {
    // Route-scoped store, cleared when the route leaves composition
    val owner = remember {
        // The owner is remembered, so the same store, and with it the same view model, survives
        // recompositions.
        object : ViewModelStoreOwner {
            override val viewModelStore = ViewModelStore()
        }
    }
    // Clearing the store when the route leaves composition runs the view model's onCleared and
    // cancels its viewModelScope; without it, work started there would not be stopped.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // A new factory is built on every composition, but viewModel() calls it only when the store
    // has no SupportReportViewModel yet, so the port from the first composition is the one the
    // model keeps.
    val factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = SupportReportViewModel(port) as T
    }
    val model = viewModel<SupportReportViewModel>(owner, factory = factory)
    // The state is collected only while the lifecycle is at least STARTED.
    val state by model.state.collectAsStateWithLifecycle()
    SupportReportScreen(
        state = state,
        onAction = model::onAction,
        onBack = onBack
    )
}

@Composable
fun SupportReportScreen(
    state: SupportUiState,
    onAction: (SupportAction) -> Unit,
    onBack: () -> Unit
) {
    val draft = state.draft
    // Undoes the innermost open layer per press and ignores presses while busy; e.g. with a report
    // detail open and a withdrawal pending, the first press sends CancelWithdrawal, the second
    // sends CloseDetail and only a third calls onBack.
    fun back() {
        if (state.busy) return
        when {
            state.pendingWithdrawal != null -> onAction(SupportAction.CancelWithdrawal)
            state.pendingRecovery != null -> onAction(SupportAction.CancelRecovery)
            state.pendingDiscard -> onAction(SupportAction.CancelDiscard)
            state.attachmentPreview != null -> onAction(SupportAction.CloseAttachment)
            state.choosingScreenshot || state.screenshotEditor != null -> onAction(SupportAction.CancelScreenshot)
            state.detail != null -> onAction(SupportAction.CloseDetail)
            draft != null -> onAction(SupportAction.CloseDraft)
            else -> onBack()
        }
    }
    // The system back gesture and the handheld back key further down both go through back(), so
    // both follow the same unwinding order.
    BackHandler { back() }
    // Default focus target, used when no history entry should take focus and as the fallback after
    // an attachment preview closes.
    val backFocus = remember { FocusRequester() }
    // Set by SupportAttachmentSection to the requester of the attachment that was opened, so focus
    // can return to it once the preview closes.
    var attachmentOrigin by remember { mutableStateOf<FocusRequester?>(null) }
    // One requester per receipt id, created on demand by getOrPut; the same requester is reused
    // across compositions, and entries for ids that leave the history stay in the map.
    val reportFocus = remember { mutableMapOf<String, FocusRequester>() }
    // The target is the history entry matching returnToReportId, but only when no detail is open
    // and that id is still in the history; e.g. after closing the detail of report "R1" while R1
    // is listed, focus goes to R1's detail button, otherwise to Back. The boolean is false while
    // any confirmation dialog is pending, and the list carries the flags that switch the body.
    RequestHandheldDialogFocus(
        state.returnToReportId?.takeIf { id -> state.detail == null && state.history.any { it.id == id } }?.let { reportFocus.getOrPut(it) { FocusRequester() } } ?: backFocus,
        state.pendingWithdrawal == null && state.pendingRecovery == null && !state.pendingDiscard,
        listOf(
            draft != null,
            state.reviewed,
            state.choosingScreenshot,
            state.screenshotEditor != null,
            state.detail != null
        )
    )
    // Receives whether the preview is open, the element it was opened from, and Back as the
    // fallback.
    RestoreSupportAttachmentFocus(state.attachmentPreview != null, attachmentOrigin, backFocus)
    val bodyScroll = rememberScrollState()
    // Returns the body to the top whenever the shown detail, the draft's request id or the
    // reviewed flag changes, so a new page never opens mid-scroll.
    LaunchedEffect(state.detail?.receipt?.id, draft?.requestId, state.reviewed) {
        bodyScroll.scrollTo(0)
    }
    // Reading mode covers an open detail or the reviewed draft preview without screenshot work; &&
    // binds tighter than ||, so an open detail alone is enough.
    val reading = state.detail != null ||
        draft != null && state.reviewed && !state.choosingScreenshot && state.screenshotEditor == null
    // Reading keys scroll the body only in reading mode, not while busy and not while an
    // attachment preview is up; the back key is disabled while busy, matching back().
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .testTag("support-page")
            .supportReadingKeys(bodyScroll, reading && !state.busy && state.attachmentPreview == null)
            .handheldBackKey(!state.busy) { back() }
            .padding(horizontal = HandheldShellMetrics.horizontalInset, vertical = 12.dp)
    ) {
        Text(stringResource(R.string.support_title), style = MaterialTheme.typography.headlineSmall)
        // The key hint appears only when the reading keys are active.
        if (reading) Text(stringResource(R.string.support_read_keys), style = MaterialTheme.typography.bodySmall)
        // weight(1f) gives the scrolling body all height left over, keeping the action row pinned
        // below it.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().testTag("support-body")
                .verticalScroll(bodyScroll).padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Text(stringResource(R.string.support_privacy), style = MaterialTheme.typography.bodyMedium)
            state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (state.busy) Text(stringResource(R.string.support_working))
            // Progress shows only while busy; a zero totalBytes yields 0 instead of dividing by
            // zero, and integer division truncates, e.g. 2047 of 2048 bytes sent gives 99.
            state.progress?.takeIf { state.busy }?.let { progress ->
                val percent = if (progress.totalBytes > 0) (progress.sentBytes * 100 / progress.totalBytes).toInt() else 0
                Text(
                    if (progress.awaitingResponse) stringResource(R.string.support_wait_receipt)
                    else stringResource(R.string.support_upload_progress, percent),
                    modifier = Modifier.testTag("support-progress")
                )
            }
            when {
                // The branch order is the priority: screenshot work outranks an open detail, a
                // detail outranks the draft, and a draft shows the form until reviewed, then the
                // review.
                state.screenshotEditor != null -> SupportScreenshotEditor(state, onAction)
                state.choosingScreenshot -> SupportScreenshotPicker(state, onAction)
                state.detail != null -> SupportDetailContent(state.detail)
                // The home view, shown when no draft exists.
                draft == null -> {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        HandheldButton(stringResource(R.string.support_create), { onAction(SupportAction.Create) }, enabled = !state.busy)
                        HandheldButton(stringResource(R.string.support_history), { onAction(SupportAction.History) }, Modifier, !state.busy, false)
                    }
                    // Offered only while the state holds a recoverable draft.
                    state.recovery?.let { HandheldButton(stringResource(R.string.support_recover_draft), { onAction(SupportAction.RecoverDraft) }, Modifier, !state.busy, false) }
                    state.receipt?.let { Text(stringResource(R.string.support_received, it.id), modifier = Modifier.testTag("support-receipt")) }
                    // Each history entry shows id, status, creation time and expiry.
                    state.history.forEach { receipt ->
                        Column(
                            modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surface).padding(12.dp)
                        ) {
                            Text("${receipt.id}\n${statusLabel(receipt.status)} · ${receipt.createdAt}\n${stringResource(R.string.support_expires)} ${receipt.expiresAt}")
                            // Registers this entry's requester so focus can return here after its
                            // detail closes.
                            HandheldButton(stringResource(R.string.support_detail), { onAction(SupportAction.Detail(receipt.id)) }, Modifier.focusRequester(reportFocus.getOrPut(receipt.id) { FocusRequester() }).testTag("support-report-${receipt.id}"), !state.busy, false)
                            // Withdrawal is not offered for reports already WITHDRAWN or EXPIRED;
                            // any other status, including unknown ones, shows the button.
                            if (receipt.status !in setOf("WITHDRAWN", "EXPIRED")) HandheldButton(stringResource(R.string.support_withdraw), { onAction(SupportAction.Withdraw(receipt)) }, Modifier, !state.busy, false)
                        }
                    }
                }
                !state.reviewed -> {
                    // These keys must match the cases in categoryLabel; the chosen key is what the
                    // draft stores.
                    val categories = listOf("LAUNCH", "GRAPHICS", "AUDIO", "INPUT", "CLOUD", "UI", "OTHER")
                    // The menu's open state is local to this composition and resets when the form
                    // branch is left.
                    var expanded by remember { mutableStateOf(false) }
                    Box(contentAlignment = Alignment.TopStart) {
                        HandheldButton(categoryLabel(draft.category), { expanded = true }, Modifier, !state.busy, false)
                        HandheldSpinnerMenu(
                            expanded,
                            categories.map { HandheldSpinnerItem(it, categoryLabel(it), selected = draft.category == it) },
                            { expanded = false },
                            {
                                expanded = false
                                // Every Edit carries all three fields, copying the two unchanged
                                // ones from the current draft, so the model always receives a
                                // complete draft.
                                onAction(SupportAction.Edit(it.key, draft.description, draft.reproduction))
                            }
                        )
                    }
                    Text(stringResource(R.string.support_description))
                    HandheldTextField(
                        value = draft.description,
                        onValueChange = { onAction(SupportAction.Edit(draft.category, it, draft.reproduction)) },
                        label = stringResource(R.string.support_description),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        false
                    )
                    Text(stringResource(R.string.support_steps))
                    HandheldTextField(
                        value = draft.reproduction,
                        onValueChange = { onAction(SupportAction.Edit(draft.category, draft.description, it)) },
                        label = stringResource(R.string.support_steps),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !state.busy,
                        false
                    )
                    // The counters only display lengths against 2000; whether Preview is enabled
                    // comes from SupportReportPrivacy.valid.
                    Text(
                        "${draft.description.length}/2000 · ${draft.reproduction.length}/2000",
                        style = MaterialTheme.typography.bodySmall
                    )
                    // The callback records which attachment opened the preview, for focus
                    // restoration.
                    SupportAttachmentSection(state, onAction) { attachmentOrigin = it }
                }
                else -> {
                    // Read-only review of exactly what will be sent, including collected
                    // diagnostics.
                    Text(stringResource(R.string.support_preview), style = MaterialTheme.typography.titleMedium)
                    Text(categoryLabel(draft.category))
                    Text(draft.description)
                    if (draft.reproduction.isNotEmpty()) Text(draft.reproduction)
                    // Each diagnostics entry is rendered as "key: value".
                    draft.diagnostics.forEach { (key, value) ->
                        Text("$key: $value", style = MaterialTheme.typography.bodySmall)
                    }
                    SupportAttachmentSection(state, onAction) { attachmentOrigin = it }
                    Text(stringResource(R.string.support_review_warning))
                    // Consent is drawn as a checkbox glyph in front of the label, and pressing it
                    // sends ToggleConsent.
                    HandheldButton(
                        text = (if (state.consent) "☑ " else "☐ ") + stringResource(R.string.support_consent),
                        onClick = { onAction(SupportAction.ToggleConsent) },
                        modifier = Modifier.testTag("support-consent"),
                        enabled = !state.busy,
                        false
                    )
                    // Shown after any submission attempt, alongside hiding the Edit button.
                    if (state.submissionAttempted) Text(stringResource(R.string.support_retry_note))
                }
            }
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Shares back() with the system back handler, so the button unwinds layers the same
            // way.
            HandheldButton(
                text = stringResource(R.string.captures_back),
                onClick = ::back,
                modifier = Modifier.focusRequester(backFocus),
                enabled = !state.busy,
                false
            )
            // Draft actions are hidden while a screenshot is being picked or edited.
            if (draft != null && !state.choosingScreenshot && state.screenshotEditor == null) {
                HandheldButton(
                    stringResource(R.string.support_discard),
                    { onAction(SupportAction.RequestDiscard) },
                    Modifier,
                    !state.busy,
                    false
                )
                if (!state.reviewed) {
                    HandheldButton(
                        stringResource(R.string.support_preview),
                        { onAction(SupportAction.Review) },
                        enabled = !state.busy && SupportReportPrivacy.valid(draft)
                    )
                } else {
                    // After a submission attempt the Edit button is no longer offered.
                    if (!state.submissionAttempted) HandheldButton(
                        stringResource(R.string.support_edit),
                        { onAction(SupportAction.EditAgain) },
                        Modifier,
                        !state.busy,
                        false
                    )
                    // Submit needs consent as well as a valid draft, and stays disabled while
                    // busy.
                    HandheldButton(
                        stringResource(R.string.support_submit),
                        { onAction(SupportAction.Submit) },
                        modifier = Modifier.testTag("support-submit"),
                        enabled = !state.busy && state.consent && SupportReportPrivacy.valid(draft)
                    )
                }
            }
        }
    }
    // Overlays are composed after the main column, so they appear on top of it.
    state.attachmentPreview?.let { preview ->
        SupportAttachmentPreview(preview) { onAction(SupportAction.CloseAttachment) }
    }
    // Each confirmation dialog appends the current error on its own line, so a failed confirm is
    // reported inside the dialog itself.
    state.pendingRecovery?.let {
        HandheldConfirmationDialog(
            title = stringResource(R.string.support_recover_draft),
            message = stringResource(R.string.support_recover_message) + (state.error?.let { "\n$it" }.orEmpty()),
            confirmText = stringResource(R.string.support_discard),
            onConfirm = { onAction(SupportAction.ConfirmRecovery) },
            onDismiss = { onAction(SupportAction.CancelRecovery) },
            dismissLabel = stringResource(R.string.captures_cancel),
            busy = state.busy
        )
    }
    // Shown while a withdrawal awaits confirmation; cancelling clears it via CancelWithdrawal.
    if (state.pendingWithdrawal != null) HandheldConfirmationDialog(
        title = stringResource(R.string.support_withdraw),
        message = stringResource(R.string.support_withdraw_message) + (state.error?.let { "\n$it" }.orEmpty()),
        confirmText = stringResource(R.string.support_withdraw),
        onConfirm = { onAction(SupportAction.ConfirmWithdrawal) },
        onDismiss = { onAction(SupportAction.CancelWithdrawal) },
        dismissLabel = stringResource(R.string.captures_cancel),
        busy = state.busy
    )
    // Confirms discarding the open draft; busy is passed through so the dialog can reflect work in
    // progress.
    if (state.pendingDiscard) HandheldConfirmationDialog(
        title = stringResource(R.string.support_discard),
        message = stringResource(R.string.support_discard_message) + (state.error?.let { "\n$it" }.orEmpty()),
        confirmText = stringResource(R.string.support_discard),
        onConfirm = { onAction(SupportAction.ConfirmDiscard) },
        onDismiss = { onAction(SupportAction.CancelDiscard) },
        dismissLabel = stringResource(R.string.captures_cancel),
        busy = state.busy
    )
}

/**
 * Any key outside the known six, including an empty one, maps to the "other" label.
 */
@Composable
private fun categoryLabel(value: String): String = stringResource(
    when (value) {
        "LAUNCH" -> R.string.support_launch
        "GRAPHICS" -> R.string.support_graphics
        "AUDIO" -> R.string.support_audio
        "INPUT" -> R.string.support_input
        "CLOUD" -> R.string.support_cloud
        "UI" -> R.string.support_ui
        else -> R.string.support_other
    }
)

/**
 * Any status other than the four listed, e.g. a newly received or unknown value, is shown with the
 * pending label.
 */
@Composable
fun statusLabel(value: String): String = stringResource(
    when (value) {
        "INVESTIGATING" -> R.string.support_investigating
        "RESOLVED" -> R.string.support_resolved
        "WITHDRAWN" -> R.string.support_withdrawn
        "EXPIRED" -> R.string.support_expired
        else -> R.string.support_pending
    }
)
