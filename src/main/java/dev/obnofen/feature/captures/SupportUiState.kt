/*
 * Holds the support-report screen state as one immutable value that callers replace with copies.
 * runBlock shows this pattern: inside mutable.update it copies the state to set error from a
 * failed block's message and to clear busy in its finally step.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.domain.SupportAttachment
import dev.obnofen.core.domain.SupportDraft
import dev.obnofen.core.domain.SupportDraftRecovery
import dev.obnofen.core.domain.SupportReceipt
import dev.obnofen.core.domain.SupportReportDetail
import dev.obnofen.core.domain.SupportScreenshotCandidate
import dev.obnofen.core.domain.SupportUploadProgress

/**
 * Every field has a default, so SupportUiState() is an idle state: no draft, empty history and
 * candidates, every flag false and every optional part null.
 */
data class SupportUiState(
    val draft: SupportDraft? = null,
    val reviewed: Boolean = false,
    val consent: Boolean = false,
    val busy: Boolean = false,
    val history: List<SupportReceipt> = emptyList(),
    val receipt: SupportReceipt? = null,
    val error: String? = null,
    val pendingWithdrawal: SupportReceipt? = null,
    val submissionAttempted: Boolean = false,
    val pendingDiscard: Boolean = false,
    val candidates: List<SupportScreenshotCandidate> = emptyList(),
    val choosingScreenshot: Boolean = false,
    val screenshotEditor: SupportScreenshotEditor? = null,
    val attachmentPreview: SupportAttachment? = null,
    val detail: SupportReportDetail? = null,
    val progress: SupportUploadProgress? = null,
    val recovery: SupportDraftRecovery? = null,
    val pendingRecovery: SupportDraftRecovery? = null,
    val returnToReportId: String? = null,
)
