package dev.obnofen.data.baidu

import dev.obnofen.core.backup.provider.RemoteGameArchiveIndex
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/** Discover archives for a batch of games in parallel, collecting results in batch order. */
internal suspend fun BaiduGameArchiveProvider.discoverBatch(
    batch: List<GameId>,
    credential: BaiduCredentialLease,
): List<RemoteGameArchiveIndex?> = coroutineScope {
    // All lookups start before any is awaited. Results come back in batch order, and a failure
    // cancels the remaining lookups.
    batch.map { gameId ->
        async(Dispatchers.IO) { discoverIndex(gameId, credential) }
    }.map { it.await() }
}
