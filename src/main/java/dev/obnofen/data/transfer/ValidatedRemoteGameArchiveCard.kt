/*
 * Pairs a game's card index with the remote object it was read from.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.game.GameArchiveCardIndex
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.RemoteSha256Evidence

public data class ValidatedRemoteGameArchiveCard(
    val index: GameArchiveCardIndex,
    val remoteIndex: RemoteArchiveObject,
    private val trust: GameArchiveMetadataTrust =
        GameArchiveMetadataTrust.SELF_CONSISTENT_PROVIDER_METADATA,
) {
    init {
        // The remote key must be exactly the layout's index key for this game, and its hash must
        // come from a full readback.
        require(remoteIndex.objectKey == GameArchiveLayoutV1.gameIndex(index.gameId))
        require(remoteIndex.sha256Evidence == RemoteSha256Evidence.FULL_READBACK_VERIFIED)
    }
}
