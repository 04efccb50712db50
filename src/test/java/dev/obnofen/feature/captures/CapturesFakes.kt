/*
 * In-memory fakes for the captures tests. FakeArtifactRepository keeps the album in a
 * MutableStateFlow that observeAll exposes, so deletes and saved reports reach observers; it also
 * counts refreshes and keeps text previews and exports for assertions. artifact builds
 * LocalArtifact values with a fixed size and a mime type chosen by kind. FakeSupportReportPort
 * holds one saved draft plus lists of submitted drafts and receipts, and throws from prepare or
 * submit when the matching failure field is set.
 */
package dev.obnofen.feature.captures

import dev.obnofen.core.domain.ArtifactRepository
import dev.obnofen.core.domain.SupportAttachment
import dev.obnofen.core.domain.SupportDraft
import dev.obnofen.core.domain.SupportDraftRecovery
import dev.obnofen.core.domain.SupportImageEdits
import dev.obnofen.core.domain.SupportReceipt
import dev.obnofen.core.domain.SupportReportDetail
import dev.obnofen.core.domain.SupportReportPort
import dev.obnofen.core.domain.SupportScreenshotCandidate
import dev.obnofen.core.domain.SupportUploadProgress
import dev.obnofen.core.model.ArtifactId
import dev.obnofen.core.model.ArtifactKind
import dev.obnofen.core.model.LocalArtifact
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/** In-memory album: what the captures jobs read and change through the core use cases. */
class FakeArtifactRepository(vararg initial: LocalArtifact) : ArtifactRepository {
    /**
     * observeAll hands out this flow itself, so every assignment to value is emitted to
     * collectors.
     */
    val artifacts = MutableStateFlow(initial.toList())
    val texts = mutableMapOf<String, String>()
    val exported = mutableListOf<Pair<String, String>>()
    var refreshes = 0

    override fun observeAll(): Flow<List<LocalArtifact>> = artifacts
    override suspend fun refresh() { refreshes++ }
    override suspend fun readTextPreview(id: ArtifactId): Result<String> =
        texts[id.value]?.let { Result.success(it) } ?: Result.failure(IllegalStateException("no text"))
    override suspend fun export(id: ArtifactId, destinationUri: String): Result<LocalArtifact> {
        exported += id.value to destinationUri
        // single throws if the id is absent from the album or appears more than once, so an export
        // of a deleted artifact fails the test.
        return Result.success(artifacts.value.single { it.id == id })
    }
    override suspend fun delete(id: ArtifactId): Result<Unit> {
        artifacts.value = artifacts.value.filterNot { it.id == id }
        return Result.success(Unit)
    }
    override suspend fun saveDiagnosticReport(content: String): LocalArtifact =
        artifact("report-${artifacts.value.size}.json", ArtifactKind.DIAGNOSTIC_REPORT).also {
            texts[it.id.value] = content
            artifacts.value = artifacts.value + it
        }
}

fun artifact(name: String, kind: ArtifactKind = ArtifactKind.CAPTURE) = LocalArtifact(
    id = ArtifactId(name),
    displayName = name,
    kind = kind,
    mimeType = if (kind == ArtifactKind.CAPTURE) "image/png" else "application/json",
    sizeBytes = 1536,
    createdAtEpochMillis = 0,
    previewUri = "",
)

/** Support service in memory: keeps drafts, receipts and what was submitted. */
class FakeSupportReportPort : SupportReportPort {
    var saved: SupportDraft? = null
    val submitted = mutableListOf<SupportDraft>()
    var submitFailure: Exception? = null
    var prepareFailure: Exception? = null
    var recovery: SupportDraftRecovery? = null
    val receipts = mutableListOf<SupportReceipt>()
    val screenshot = SupportAttachment.create("SCREENSHOT", "image/png", byteArrayOf(1, 2, 3))

    override suspend fun prepare(): SupportDraft {
        prepareFailure?.let { throw it }
        // A set prepareFailure is thrown first. Otherwise the last saved draft wins over a new
        // draft with fixed ids.
        return saved ?: SupportDraft(requestId = "11111111-1111-1111-1111-111111111111", accountScope = "u1")
    }
    override suspend fun prepareDiagnostic(draft: SupportDraft) =
        SupportAttachment.create("DIAGNOSTIC", "text/plain", "gpu=ok".toByteArray())
    override suspend fun screenshotCandidates() = listOf(SupportScreenshotCandidate("shot.png", 0, 3))
    // Each call copies the same attachment under a new random UUID, so repeated screenshots get
    // distinct ids.
    override suspend fun prepareScreenshot(id: String, edits: SupportImageEdits) = screenshot.copy(id = java.util.UUID.randomUUID().toString())
    override suspend fun saveDraft(draft: SupportDraft): SupportDraft = draft.also { saved = it }
    override suspend fun submitWithProgress(draft: SupportDraft, progress: (SupportUploadProgress) -> Unit): SupportReceipt {
        // The draft is recorded before the failure check, so failed submits count too. One failure
        // followed by a success gives receipt R-2.
        submitted += draft
        submitFailure?.let { throw it }
        // Progress is reported once, as complete, with awaitingResponse set.
        progress(SupportUploadProgress(10, 10, awaitingResponse = true))
        return SupportReceipt("R-${submitted.size}", "PENDING", "2026-01-01", "2026-02-01").also { receipts += it }
    }
    override suspend fun discardDraft(draft: SupportDraft) { saved = null }
    // Removes every receipt with that id, so history no longer lists it.
    override suspend fun withdraw(requestId: String) { receipts.removeAll { it.id == requestId } }
    override suspend fun history(): List<SupportReceipt> = receipts.toList()
    // Throws unless exactly one receipt has that id.
    override suspend fun details(requestId: String): SupportReportDetail =
        SupportReportDetail(receipts.single { it.id == requestId }, "OTHER", "", "", emptyMap(), emptyMap(), emptyList(), emptyList())
    override suspend fun unreadableDraftRecovery(): SupportDraftRecovery? = recovery
    // Clears recovery whatever draft is passed, so unreadableDraftRecovery returns null
    // afterwards.
    override suspend fun discardUnreadableDraft(draft: SupportDraftRecovery) { recovery = null }
}
