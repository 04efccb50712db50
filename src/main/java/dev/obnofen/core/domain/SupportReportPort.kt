package dev.obnofen.core.domain

interface SupportReportPort {
    suspend fun prepare(): SupportDraft
    suspend fun prepareDiagnostic(draft: SupportDraft): SupportAttachment
    suspend fun screenshotCandidates(): List<SupportScreenshotCandidate>
    /**
     * The default edits apply no crop and no masking.
     */
    suspend fun prepareScreenshot(id: String, edits: SupportImageEdits = SupportImageEdits()): SupportAttachment
    suspend fun saveDraft(draft: SupportDraft): SupportDraft
    /**
     * Upload progress arrives through progress, separate from the returned receipt.
     */
    suspend fun submitWithProgress(draft: SupportDraft, progress: (SupportUploadProgress) -> Unit): SupportReceipt
    suspend fun discardDraft(draft: SupportDraft)
    suspend fun withdraw(requestId: String)
    suspend fun history(): List<SupportReceipt>
    suspend fun details(requestId: String): SupportReportDetail
    suspend fun unreadableDraftRecovery(): SupportDraftRecovery?
    suspend fun discardUnreadableDraft(draft: SupportDraftRecovery)
}
