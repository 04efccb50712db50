package dev.obnofen.core.domain

interface SupportReportPort {
    suspend fun prepare(): SupportDraft
    suspend fun prepareDiagnostic(draft: SupportDraft): SupportDraft
    suspend fun screenshotCandidates(): List<SupportAttachment>
    /**
     * path may be null, and the default edits apply no crop and no masking.
     */
    suspend fun prepareScreenshot(path: String?, edits: SupportImageEdits = SupportImageEdits()): SupportDraft
    suspend fun saveDraft(draft: SupportDraft): SupportDraft
    /**
     * Progress arrives as drafts through onAcceptedDraft, separate from the returned receipt.
     */
    suspend fun submitWithProgress(draft: SupportDraft, onAcceptedDraft: (SupportDraft) -> Unit): SupportReceipt
    suspend fun discardDraft(draft: SupportDraft)
    suspend fun withdraw(requestId: String)
    suspend fun history(): List<SupportReceipt>
    suspend fun details(requestId: String): SupportReportDetail
    suspend fun unreadableDraftRecovery(): List<SupportDraftRecovery>
    suspend fun discardUnreadableDraft(draft: SupportDraftRecovery)
}
