/*
 * Describes one backup version within a game's card index, accepted only as record version 1 with
 * non-negative size and timestamp.
 */
package dev.obnofen.core.backup.game

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest

data class GameArchiveCardVersion(
    val recordVersion: Int = 1,
    val backupId: BackupId,
    val state: CloudArchiveState,
    val storedBytes: Long,
    val updatedAtEpochMillis: Long,
    val manifestSha256: Sha256Digest?,
    val completionSha256: Sha256Digest?
) {
    init {
        require(recordVersion == 1) { "Unsupported archive card version record" }
        require(storedBytes >= 0L && updatedAtEpochMillis >= 0L) { "Archive card version values are invalid" }
        // Only RESTORABLE needs both digests; other states may leave either one null.
        require(
            state != CloudArchiveState.RESTORABLE ||
                (manifestSha256 != null && completionSha256 != null)
        ) { "A restorable card version requires manifest and completion SHA-256" }
    }

    companion object
}
