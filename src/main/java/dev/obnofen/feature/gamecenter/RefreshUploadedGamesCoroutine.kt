/*
 * Loads uploaded games for one account in two reads, UploadedGamesReadCached then
 * UploadedGamesRefresh. Each result passes through read, which drops stale results, falls back to
 * the previous list on failure, removes duplicate ids and may trigger the pending self-stored
 * open. The finally block clears the loading flag only for the latest refresh.
 */
package dev.obnofen.feature.gamecenter

import dev.obnofen.core.domain.UploadedGameDiscovery
import dev.obnofen.core.domain.UploadedGameDiscoveryPort
import dev.obnofen.core.domain.UploadedGameDiscoveryStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun GameCenterViewModel.refreshUploadedGamesCoroutine(
    port: UploadedGameDiscoveryPort,
    scope: String,
    sequence: Long,
) {
    suspend fun read(block: suspend () -> UploadedGameDiscovery) {
        val result = try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (_: Exception) {
            UploadedGameDiscovery(
                accountScope = scope,
                status = UploadedGameDiscoveryStatus.UNAVAILABLE,
            )
        }
        // A newer refresh owns the state, so this result is discarded.
        if (sequence != uploadedGamesSequence) return
        val currentScope = port.accountScope()
        // If the account changed during the read, or the result belongs to another account, the
        // list is cleared instead of shown.
        if (currentScope != scope || result.accountScope != scope) {
            mutableState.update {
                it.copy(
                    uploadedGamesLoading = false,
                    uploadedGames = null,
                    lastFocusedUploadedGameId = null,
                )
            }
            return
        }
        mutableState.update {
            // An unavailable result keeps the previous non-empty list of the same account as a cache.
            val previousDiscovery = it.uploadedGames
                ?.takeIf { prior -> prior.accountScope == scope && prior.games.isNotEmpty() }
            val resolved = if (result.status == UploadedGameDiscoveryStatus.UNAVAILABLE && previousDiscovery != null) {
                previousDiscovery.copy(
                    status = when (previousDiscovery.status) {
                        UploadedGameDiscoveryStatus.CLOUD_CONFIRMED,
                        UploadedGameDiscoveryStatus.OFFLINE_CLOUD_CACHE -> UploadedGameDiscoveryStatus.OFFLINE_CLOUD_CACHE
                        else -> UploadedGameDiscoveryStatus.LOCAL_CACHE_ONLY
                    },
                    membershipState = result.membershipState,
                )
            } else {
                result
            }
            // Keeps the first entry per game id, and focus is dropped if that game is gone.
            val reachableGames = resolved.games.distinctBy { entry -> entry.gameId }
            val discovery = resolved.copy(games = reachableGames)
            val focusedStillReachable = it.lastFocusedUploadedGameId?.takeIf { focusedGameId ->
                reachableGames.any { entry -> entry.gameId == focusedGameId }
            }
            it.copy(
                uploadedGames = discovery,
                lastFocusedUploadedGameId = focusedStillReachable,
            )
        }
        openPendingBaiduSelfStoredIfAuthorized()
    }
    try {
        read { UploadedGamesReadCached(port)() }
        // The second read runs only if the account and the sequence are both unchanged.
        if (port.accountScope() == scope && sequence == uploadedGamesSequence) {
            read { UploadedGamesRefresh(port)() }
        }
    } finally {
        if (sequence == uploadedGamesSequence) {
            mutableState.update { it.copy(uploadedGamesLoading = false) }
            openPendingBaiduSelfStoredIfAuthorized()
        }
    }
}
