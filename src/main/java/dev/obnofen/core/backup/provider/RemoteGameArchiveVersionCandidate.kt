/*
 * Groups one backup's manifest and completion objects with the identity of the game index they
 * belong to, and checks every key against GameArchiveLayoutV1 at construction.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.model.GameId

data class RemoteGameArchiveVersionCandidate internal constructor(
    private val gameId: GameId,
    private val backupId: BackupId,
    private val gameIndex: RemoteArchiveObjectIdentity,
    val manifestObject: RemoteArchiveObject,
    val completionObject: RemoteArchiveObject,
) {
    /**
     * Each require throws IllegalArgumentException on a mismatch, so every instance holds keys
     * derived from its own gameId and backupId.
     */
    init {
        require(gameIndex.objectKey == GameArchiveLayoutV1.gameIndex(gameId))
        require(manifestObject.objectKey == GameArchiveLayoutV1.backupManifest(backupId))
        require(completionObject.objectKey == GameArchiveLayoutV1.backupCompletion(backupId))
    }
}
