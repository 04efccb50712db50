/*
 * Builds the signed-in account's list of uploaded games for discovery, from cached or freshly read
 * archive libraries. readCached projects the cached library without asking about membership.
 * refresh checks membership first, then the cloud connection, and only then reads archives anew;
 * when a check blocks, it returns the cached projection with a blocking status. The account scope
 * is compared again after each suspending call and inside project, so a change of account yields
 * the signed-out result. projectUploadedGameDiscovery turns an archive read result into a status
 * and a deduplicated cover list.
 */
package com.caltania.winns.membership

import com.caltania.winns.backup.WinNsBackupServices

import dev.obnofen.core.domain.MembershipEntitlement
import dev.obnofen.core.domain.MembershipState
import dev.obnofen.core.domain.UploadedGameCover
import dev.obnofen.core.domain.UploadedGameDiscovery
import dev.obnofen.core.domain.UploadedGameDiscoveryPort
import dev.obnofen.core.domain.UploadedGameDiscoveryStatus
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.ArchiveLibrarySource

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidUploadedGameDiscoveryPort(
    private val backup: WinNsBackupServices,
) : UploadedGameDiscoveryPort {
    override fun accountScope(): String? = backup.membership.accountScope()

    /**
     * Membership is not queried here, so the projection is tagged with
     * MembershipState.UNAVAILABLE.
     */
    override suspend fun readCached(): UploadedGameDiscovery = withContext(Dispatchers.IO) {
        val scope = accountScope() ?: return@withContext signedOut()
        project(scope, backup.readCachedGameArchives(), MembershipState.UNAVAILABLE)
    }

    override suspend fun refresh(): UploadedGameDiscovery = withContext(Dispatchers.IO) {
        val scope = accountScope() ?: return@withContext signedOut()
        val cached = backup.readCachedGameArchives()
        // Any failure to read membership falls back to a default-constructed entitlement, which
        // then goes through the checks below. Cancellation is rethrown so the coroutine still
        // stops.
        val member = try {
            backup.membership.current()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            MembershipEntitlement()
        }
        // The signed-in account may have changed while suspended.
        if (accountScope() != scope) return@withContext signedOut()
        if (member.state == MembershipState.SIGNED_OUT) return@withContext signedOut()
        // An UNAVAILABLE membership state maps to the UNAVAILABLE status. Every other state that
        // does not permit cloud use asks for membership.
        if (!member.permitsCloudAtObservation) {
            val status = if (member.state == MembershipState.UNAVAILABLE) {
                UploadedGameDiscoveryStatus.UNAVAILABLE
            } else {
                UploadedGameDiscoveryStatus.MEMBERSHIP_REQUIRED
            }
            return@withContext project(scope, cached, member.state).copy(status = status)
        }
        val connected = backup.baiduConnectionForDiscovery()
        if (accountScope() != scope) return@withContext signedOut()
        // Only an explicit false blocks the live read. A null connection answer proceeds to
        // readGameArchives.
        if (connected == false) {
            return@withContext project(scope, cached, member.state).copy(
                status = UploadedGameDiscoveryStatus.CONNECT_BAIDU,
            )
        }
        project(scope, backup.readGameArchives(), member.state)
    }

    /**
     * The scope is checked once more because reading archives can overlap a switch of account.
     */
    private fun project(
        scope: String,
        result: ArchiveLibraryReadResult,
        membershipState: MembershipState,
    ): UploadedGameDiscovery =
        if (accountScope() != scope) signedOut()
        else projectUploadedGameDiscovery(scope, result, membershipState)

    private fun signedOut() = UploadedGameDiscovery(
        null,
        UploadedGameDiscoveryStatus.SIGNED_OUT,
        membershipState = MembershipState.SIGNED_OUT,
    )
}

fun projectUploadedGameDiscovery(
    scope: String,
    result: ArchiveLibraryReadResult,
    membershipState: MembershipState
): UploadedGameDiscovery {
    if (result == ArchiveLibraryReadResult.Unavailable) {
        return UploadedGameDiscovery(scope, UploadedGameDiscoveryStatus.UNAVAILABLE, membershipState = membershipState)
    }

    // Any result that is not Unavailable is treated as Loaded.
    val loaded = result as ArchiveLibraryReadResult.Loaded
    // Each archive source maps to the discovery status of the same name.
    val status = when (loaded.source) {
        ArchiveLibrarySource.CLOUD_CONFIRMED -> UploadedGameDiscoveryStatus.CLOUD_CONFIRMED
        ArchiveLibrarySource.LOCAL_CACHE_ONLY -> UploadedGameDiscoveryStatus.LOCAL_CACHE_ONLY
        ArchiveLibrarySource.OFFLINE_CLOUD_CACHE -> UploadedGameDiscoveryStatus.OFFLINE_CLOUD_CACHE
    }
    // Games without a download candidate backup are dropped, and for a repeated gameId only the
    // first entry is kept; covers carry the URL only, never bytes.
    val games = loaded.games.asSequence()
        .filter { game -> game.downloadCandidateBackupId != null }
        .distinctBy { game -> game.gameId }
        .map { game ->
            UploadedGameCover(
                gameId = game.gameId,
                title = game.title,
                coverUrl = game.coverUrl
            )
        }
        .toList()
    // The scope, status, filtered covers and the caller's membership state form the returned
    // discovery.
    return UploadedGameDiscovery(scope, status, games, membershipState)
}
