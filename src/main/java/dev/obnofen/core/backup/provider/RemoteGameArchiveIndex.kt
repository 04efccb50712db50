/*
 * Pairs a game id with its remote index object, and construction fails unless the object's key
 * equals GameArchiveLayoutV1.gameIndex(gameId).
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.model.GameId

data class RemoteGameArchiveIndex internal constructor(
    val gameId: GameId,
    val indexObject: RemoteArchiveObject,
) {
    init {
        require(indexObject.objectKey == GameArchiveLayoutV1.gameIndex(gameId)) {
            "Game archive index path does not match the stable game identity"
        }
    }
}
