package com.caltania.winns.membership

import dev.obnofen.core.domain.MembershipState
import dev.obnofen.core.domain.UploadedGameCover
import dev.obnofen.core.domain.UploadedGameDiscovery
import dev.obnofen.core.domain.UploadedGameDiscoveryStatus
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.ArchiveLibrarySource

fun projectUploadedGameDiscovery(
    scope: String,
    result: ArchiveLibraryReadResult,
    member: MembershipState
): UploadedGameDiscovery {
    if (result == ArchiveLibraryReadResult.Unavailable) {
        return UploadedGameDiscovery(scope, UploadedGameDiscoveryStatus.UNAVAILABLE, member = member)
    }

    // Any result other than Unavailable is assumed to be Loaded; another subtype would throw
    // ClassCastException here.
    val loaded = result as ArchiveLibraryReadResult.Loaded
    val status = when (loaded.source) {
        ArchiveLibrarySource.CLOUD_CONFIRMED -> UploadedGameDiscoveryStatus.CLOUD_CONFIRMED
        ArchiveLibrarySource.LOCAL_CACHE_ONLY -> UploadedGameDiscoveryStatus.LOCAL_CACHE_ONLY
        ArchiveLibrarySource.OFFLINE_CLOUD_CACHE -> UploadedGameDiscoveryStatus.OFFLINE_CLOUD_CACHE
    }
    // Games without a download candidate backup are dropped, and for a repeated gameId only the
    // first entry is kept; covers carry the path only, never bytes.
    val games = loaded.games.asSequence()
        .filter { game -> game.downloadCandidateBackupId != null }
        .distinctBy { game -> game.gameId }
        .map { game ->
            UploadedGameCover(
                gameId = game.gameId,
                title = game.title,
                coverPath = game.coverUrl,
                coverBytes = null
            )
        }
        .toList()
    return UploadedGameDiscovery(scope, status, games, member)
}
