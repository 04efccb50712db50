/*
 * Mirrors the server's view of an upload intent and rejects inconsistent data when it is built.
 * The reserved objects must match the declared file count and byte total, and the optional result
 * fields must agree with the intent state.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest

public class SaveUploadIntent(
    public val intentId: SaveUploadIntentId,
    public val vaultId: SaveVaultId,
    public val reservedSnapshotId: SaveSnapshotId,
    public val state: SaveUploadIntentState,
    private val resultState: SaveUploadResultState?,
    private val resultSnapshotId: SaveSnapshotId?,
    public val branchName: SaveBranchName,
    public val expectedHeadRevision: Long,
    public val parentSnapshotId: SaveSnapshotId?,
    public val manifestSha256: Sha256Digest,
    public val totalBytes: Long,
    public val fileCount: Int,
    public val expiresAtEpochMillis: Long,
    private val errorCode: SaveVaultServerCode?,
    objects: List<SaveObjectReservation>,
) {
    public val objects: List<SaveObjectReservation> = objects.immutableList()

    init {
        require(expectedHeadRevision >= 0 && totalBytes in 0L..1_125_899_906_842_624L && fileCount in 1..100_000)
        requireEpochMillis(expiresAtEpochMillis)
        require(this.objects.size == fileCount)
        require(this.objects.map { it.reservationId }.distinct().size == this.objects.size)
        // The ordinals must be exactly 0 through fileCount - 1 in any order, so three objects need
        // {0, 1, 2}; a gap or a repeat fails.
        require(this.objects.map { it.ordinal }.sorted() == this.objects.indices.toList())
        require(this.objects.map { it.expectedSizeBytes }.checkedByteTotal() == totalBytes)
        // Only READY, READY_CONFLICT and QUARANTINED carry a result of the same name. Every other
        // state, such as UPLOADING or REJECTED, needs both result fields to be null.
        val expectedResult = when (state) {
            SaveUploadIntentState.READY -> SaveUploadResultState.READY
            SaveUploadIntentState.READY_CONFLICT -> SaveUploadResultState.READY_CONFLICT
            SaveUploadIntentState.QUARANTINED -> SaveUploadResultState.QUARANTINED
            else -> null
        }
        require(resultState == expectedResult)
        require((resultSnapshotId != null) == (expectedResult != null))
        // When a result is present, it names the snapshot id that was reserved for this intent.
        require(resultSnapshotId == null || resultSnapshotId == reservedSnapshotId)
    }
}
