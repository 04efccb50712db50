/*
 * Holds the display data for one game's cloud archive. Its invariants are checked at construction,
 * so an inconsistent instance throws IllegalArgumentException.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.game.CloudArchiveState
import dev.obnofen.core.model.GameId

data class CloudGameArchiveUi(
    val gameId: GameId,
    val title: String,
    val coverUrl: String,
    val latestObservedBackupId: BackupId,
    val state: CloudArchiveState,
    val storedBytes: Long,
    val updatedAtEpochMillis: Long,
    val downloadCandidateBackupId: BackupId? = null,
    val downloadCandidateAtEpochMillis: Long? = null,
    val versionCount: Int,
    val locallyPlayable: Boolean?,
    val canDownload: Boolean = false,
    val canDelete: Boolean = false
) {
    init {
        require(title.isNotBlank())
        // Zero sizes and zero timestamps are accepted, but at least one version is required.
        require(storedBytes >= 0 && updatedAtEpochMillis >= 0 && versionCount > 0)
        // The candidate id and its timestamp come as a pair, so setting only one of them fails.
        require((downloadCandidateBackupId == null) == (downloadCandidateAtEpochMillis == null)) {
            "Download candidate id and timestamp must either both be present or both be absent"
        }
        require(downloadCandidateAtEpochMillis == null || downloadCandidateAtEpochMillis >= 0)
    }
}
