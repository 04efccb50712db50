/*
 * Carries a query for one backup version of a game. Construction throws unless the expected game
 * index's object key equals GameArchiveLayoutV1.gameIndex(gameId), and only code in the same
 * module can call the constructor.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.model.GameId

data class GameArchiveVersionQueryRequest internal constructor(
    private val context: ProviderRequestContext,
    val scope: ProviderArchiveScope,
    val gameId: GameId,
    val backupId: BackupId,
    val expectedGameIndex: RemoteArchiveObjectIdentity,
) {
    init {
        require(expectedGameIndex.objectKey == GameArchiveLayoutV1.gameIndex(gameId)) {
            "Expected game index is not bound to the requested stable game identity"
        }
    }
}
