/*
 * Drives the support-report screen: a single state flow holds the draft, the review and consent
 * flags, history, attachments and dialogs, and every user action arrives through onAction. Actions
 * that call the port go through run, which raises busy for the whole call, so any action arriving
 * meanwhile is dropped. Draft changes go through edit, which clears review and consent and
 * schedules a debounced save. A mutex plus the single saveJob keep a save, a forced persist and a
 * discard from running at the same time, and each of those cancels any pending save first.
 */
package dev.obnofen.feature.captures

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import dev.obnofen.core.domain.SupportDraft
import dev.obnofen.core.domain.SupportImageEdits
import dev.obnofen.core.domain.SupportReportPort
import dev.obnofen.core.domain.SupportReportPrivacy

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Takes every report operation (prepare, save, submit, history, withdraw, screenshots,
 * diagnostics) from the port and keeps nothing but UI state and the pending save job itself.
 */
public class SupportReportViewModel(private val port: SupportReportPort) : ViewModel() {
    /**
     * Every change goes through update, so concurrent writers from the launched coroutines never
     * overwrite each other's fields.
     */
    internal val mutable = MutableStateFlow(SupportUiState())
    public val state: StateFlow<SupportUiState> = mutable.asStateFlow()

    // 串行化草稿保存与丢弃
    private val saveMutex = Mutex()
    /**
     * Holds only the latest debounced save; edit replaces it and persist and ConfirmDiscard cancel
     * it.
     */
    private var saveJob: Job? = null

    public fun onAction(action: SupportAction) {
        // run sets busy synchronously before launching, so a second tap during any port call,
        // including plain toggles, is ignored here.
        if (state.value.busy) return
        when (action) {
            SupportAction.Create ->
                run {
                    // A draft that comes back with submissionAttempted set opens already reviewed,
                    // so it stays locked in review instead of becoming editable.
                    try {
                        val draft = port.prepare()
                        mutable.update {
                            it.copy(
                                draft = draft,
                                reviewed = draft.submissionAttempted,
                                consent = false,
                                receipt = null,
                                submissionAttempted = draft.submissionAttempted,
                                detail = null,
                                recovery = null,
                            )
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // The failure is still rethrown afterwards so run shows its message. A
                        // lookup failure only drops the recovery option, and cancellation still
                        // propagates.
                        val recovery =
                            try {
                                port.unreadableDraftRecovery()
                            } catch (cancelled: CancellationException) {
                                throw cancelled
                            } catch (ignored: Exception) {
                                null
                            }
                        mutable.update { it.copy(recovery = recovery) }
                        throw error
                    }
                }
            is SupportAction.Edit ->
                edit {
                    // Both text fields are cut to 2000 characters before storing; longer input is
                    // silently truncated rather than rejected.
                    it.copy(
                        category = action.category,
                        description = action.description.take(2000),
                        reproduction = action.reproduction.take(2000),
                    )
                }
            SupportAction.Review ->
                mutable.update {
                    // Consent is reset on every review, so the user must agree again to whatever
                    // text the privacy step produced.
                    it.copy(
                        draft = it.draft?.let(SupportReportPrivacy::reviewed),
                        reviewed = true,
                        consent = false,
                    )
                }
            // After a submission attempt the draft stays locked, so returning to editing is
            // refused.
            SupportAction.EditAgain ->
                if (!state.value.submissionAttempted) {
                    mutable.update { it.copy(reviewed = false, consent = false) }
                }
            SupportAction.ToggleConsent ->
                mutable.update { it.copy(consent = !it.consent) }
            // Submission needs a draft, a review, consent and a draft that passes the privacy
            // check; a missing one returns without any message.
            SupportAction.Submit -> {
                val currentDraft = state.value.draft ?: return
                if (!state.value.reviewed || !state.value.consent) return
                if (!SupportReportPrivacy.valid(currentDraft)) return
                // The attempt flag is stored on the draft and persisted before the network call,
                // so if the app stops mid-upload the reopened draft stays locked as attempted.
                val attempt = currentDraft.copy(submissionAttempted = true)
                mutable.update {
                    it.copy(
                        draft = attempt,
                        submissionAttempted = true,
                    )
                }
                run {
                    // 提交前先持久化已锁定的草稿
                    persist(attempt)
                    // Progress callbacks update state as they arrive; run clears progress to null
                    // if the upload throws.
                    val receipt =
                        port.submitWithProgress(attempt) { progress ->
                            mutable.update { it.copy(progress = progress) }
                        }
                    // The local draft is discarded only after a receipt is returned; on failure it
                    // remains, still marked attempted.
                    port.discardDraft(attempt)
                    mutable.update {
                        it.copy(
                            draft = null,
                            consent = false,
                            receipt = receipt,
                            progress = null,
                        )
                    }
                }
            }
            SupportAction.History ->
                run {
                    // Clears the previous list, receipt and detail first, so stale data is not
                    // shown while history loads.
                    mutable.update {
                        it.copy(
                            history = emptyList(),
                            receipt = null,
                            detail = null,
                            returnToReportId = null,
                        )
                    }
                    val receipts = port.history()
                    mutable.update { it.copy(history = receipts) }
                }
            is SupportAction.Withdraw ->
                mutable.update { it.copy(pendingWithdrawal = action.receipt) }
            SupportAction.CancelWithdrawal ->
                mutable.update { it.copy(pendingWithdrawal = null) }
            SupportAction.ConfirmWithdrawal -> {
                // Does nothing unless Withdraw first stored a receipt.
                val receipt = state.value.pendingWithdrawal ?: return
                run {
                    // The local list drops the entry only after the port call succeeds; on failure
                    // pendingWithdrawal stays set.
                    port.withdraw(receipt.id)
                    mutable.update {
                        it.copy(
                            history = it.history.filterNot { v -> v.id == receipt.id },
                            receipt = null,
                            pendingWithdrawal = null,
                            detail = null,
                        )
                    }
                }
            }
            SupportAction.CloseDraft -> run {
                // Saves immediately instead of waiting for the debounced save, so closing right
                // after typing loses nothing.
                state.value.draft?.let { persist(it) }
                mutable.update {
                    it.copy(
                        draft = null,
                        reviewed = false,
                        consent = false,
                        error = null,
                        choosingScreenshot = false,
                        screenshotEditor = null,
                        attachmentPreview = null,
                    )
                }
            }
            SupportAction.RequestDiscard ->
                mutable.update { it.copy(pendingDiscard = true) }
            SupportAction.CancelDiscard ->
                mutable.update { it.copy(pendingDiscard = false) }
            SupportAction.ConfirmDiscard ->
                run {
                    // Cancelling first stops a pending save from writing the draft back after it
                    // is discarded. The lock waits for a save already in progress.
                    saveJob?.cancel()
                    saveMutex.withLock {
                        state.value.draft?.let { port.discardDraft(it) }
                    }
                    mutable.update {
                        it.copy(
                            draft = null,
                            reviewed = false,
                            consent = false,
                            error = null,
                            pendingDiscard = false,
                        )
                    }
                }
            SupportAction.ChooseScreenshot ->
                if (!state.value.submissionAttempted) {
                    // A missing draft counts as 2, so the picker only opens when a draft exists;
                    // e.g. one screenshot gives 1 < 2 and the picker opens, two blocks it.
                    val count = state.value.draft?.attachments?.count { it.kind == "SCREENSHOT" } ?: 2
                    if (count < 2) {
                        run {
                            val candidates = port.screenshotCandidates()
                            mutable.update {
                                it.copy(choosingScreenshot = true, candidates = candidates)
                            }
                        }
                    }
                }
            SupportAction.CancelScreenshot ->
                mutable.update {
                    it.copy(choosingScreenshot = false, screenshotEditor = null)
                }
            is SupportAction.SelectScreenshot ->
                if (!state.value.submissionAttempted) {
                    // Opens the editor with default edits and closes the picker.
                    run {
                        val prepared = port.prepareScreenshot(action.id)
                        mutable.update {
                            it.copy(
                                choosingScreenshot = false,
                                screenshotEditor =
                                    SupportScreenshotEditor(
                                        candidateId = action.id,
                                        edits = SupportImageEdits(),
                                        prepared = prepared,
                                    ),
                            )
                        }
                    }
                }
            is SupportAction.EditScreenshot ->
                if (!state.value.submissionAttempted) {
                    val current = state.value.screenshotEditor ?: return
                    run {
                        // Each edit is rendered again from the original candidate with the full
                        // edit set, not layered on the last prepared image.
                        val prepared = port.prepareScreenshot(current.candidateId, action.edits)
                        mutable.update {
                            it.copy(
                                screenshotEditor =
                                    SupportScreenshotEditor(
                                        candidateId = current.candidateId,
                                        edits = action.edits,
                                        prepared = prepared,
                                    ),
                            )
                        }
                    }
                }
            SupportAction.AddScreenshot -> {
                val current = state.value.screenshotEditor ?: return
                // Same cap of two screenshots as ChooseScreenshot, checked again since the draft
                // may have changed while the editor was open.
                val currentCount = state.value.draft?.attachments?.count { it.kind == "SCREENSHOT" } ?: 2
                if (currentCount >= 2) return
                edit { it.copy(attachments = it.attachments + current.prepared) }
                // The editor closes even when edit ignored the add because a submission was
                // already attempted.
                mutable.update { it.copy(screenshotEditor = null) }
            }
            SupportAction.AddDiagnostic ->
                if (!state.value.submissionAttempted) {
                    val draft = state.value.draft ?: return
                    run {
                        val attachment = port.prepareDiagnostic(draft)
                        // Any earlier diagnostic attachment is replaced, so a draft holds at most
                        // one; the new one is shown as a preview at once.
                        edit {
                            it.copy(
                                attachments =
                                    it.attachments.filterNot { v -> v.kind == "DIAGNOSTIC" } +
                                        attachment,
                            )
                        }
                        mutable.update { it.copy(attachmentPreview = attachment) }
                    }
                }
            is SupportAction.RemoveAttachment ->
                edit { it.copy(attachments = it.attachments.filterNot { a -> a.id == action.id }) }
            is SupportAction.PreviewAttachment ->
                mutable.update { it.copy(attachmentPreview = action.attachment) }
            SupportAction.CloseAttachment ->
                mutable.update {
                    it.copy(
                        attachmentPreview = null,
                    )
                }
            // Clears the runtime context and removes the diagnostic attachment along with it.
            SupportAction.RemoveRuntimeContext ->
                edit {
                    it.copy(
                        runtimeContext = emptyMap(),
                        attachments = it.attachments.filterNot { a -> a.kind == "DIAGNOSTIC" },
                    )
                }
            is SupportAction.Detail ->
                run {
                    // returnToReportId records which report was opened; CloseDetail leaves it set.
                    mutable.update {
                        it.copy(
                            history = emptyList(),
                            receipt = null,
                            detail = null,
                            returnToReportId = action.id,
                        )
                    }
                    val detail = port.details(action.id)
                    mutable.update { it.copy(detail = detail) }
                }
            SupportAction.CloseDetail ->
                run {
                    mutable.update {
                        it.copy(
                            detail = null,
                        )
                    }
                    // Reloads history from the port so the list is current, including any change
                    // made while viewing detail.
                    val receipts = port.history()
                    mutable.update { it.copy(history = receipts) }
                }
            // Copies the recovery found during a failed Create into the confirmation slot; if none
            // exists, ConfirmRecovery later does nothing.
            SupportAction.RecoverDraft ->
                mutable.update { it.copy(pendingRecovery = it.recovery) }
            SupportAction.CancelRecovery ->
                mutable.update {
                    it.copy(
                        pendingRecovery = null,
                    )
                }
            SupportAction.ConfirmRecovery -> {
                val confirmation = state.value.pendingRecovery ?: return
                run {
                    // Once the port discards the unreadable draft, the error and both recovery
                    // fields are cleared, so Create can start fresh.
                    port.discardUnreadableDraft(confirmation)
                    mutable.update {
                        it.copy(
                            error = null,
                            recovery = null,
                            pendingRecovery = null,
                        )
                    }
                }
            }
        }
    }

    /**
     * Forced save used by Submit and CloseDraft: drops the debounced save and writes this exact
     * draft under the same lock as the debounced save and discard.
     */
    private suspend fun persist(draft: SupportDraft) {
        saveJob?.cancel()
        saveMutex.withLock { port.saveDraft(draft) }
    }

    /**
     * Does nothing without a draft or once a submission was attempted. Otherwise it applies the
     * change, clears review and consent and restarts a 250 ms save timer, so quick edits produce a
     * single save.
     */
    private fun edit(transform: (SupportDraft) -> SupportDraft) {
        if (state.value.submissionAttempted) return
        val current = state.value.draft ?: return
        mutable.update {
            it.copy(
                draft = transform(current),
                reviewed = false,
                consent = false,
            )
        }
        saveJob?.cancel()
        saveJob =
            viewModelScope.launch {
                delay(250)
                try {
                    saveMutex.withLock {
                        // Reads the draft at save time rather than capturing it, so the newest
                        // text is written even if several edits landed in the delay.
                        state.value.draft?.let { port.saveDraft(it) }
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // A failed save leaves the edit in memory and only shows a message; nothing
                    // retries it.
                    mutable.update {
                        it.copy(error = error.message ?: "草稿保存失败，请勿退出")
                    }
                }
            }
    }

    /**
     * Wraps a port call: busy is set and error cleared before launch, and busy is always cleared
     * in finally, on success, failure or cancellation.
     */
    private fun run(block: suspend () -> Unit) {
        mutable.update { it.copy(busy = true, error = null) }
        viewModelScope.launch {
            try {
                block()
            } catch (error: CancellationException) {
                // Cancellation is passed on untouched so the scope's cancellation behaves
                // normally.
                throw error
            } catch (error: Exception) {
                // Ordinary failures show the exception message, or a fixed fallback when it has
                // none, and stop any progress display.
                mutable.update {
                    it.copy(
                        error = error.message ?: "反馈请求失败，请勿删除设备应用",
                        progress = null,
                    )
                }
            } catch (error: Throwable) {
                // Non-Exception throwables also get a fixed message and cleared progress, but are
                // rethrown after state is updated.
                mutable.update {
                    it.copy(
                        error = "反馈提交失败，请勿删除设备应用或重置结果未知的请求",
                        progress = null,
                    )
                }
                throw error
            } finally {
                mutable.update { it.copy(busy = false) }
            }
        }
    }
}
