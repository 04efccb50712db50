package com.caltania.winns.backup.archive

import com.caltania.winns.backup.archive.CaltaniaGameArchiveMaterializer.PublishedSession
import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.TaskStorageSpace

import dev.obnofen.data.transfer.GameArchiveMaterializationCommitPhase
import dev.obnofen.data.transfer.GameArchiveMaterializationFailureCode
import dev.obnofen.data.transfer.GameArchiveMaterializationResult

import java.io.IOException
import java.util.concurrent.CancellationException

/**
 * Finishes a session whose tree is already at the destination: it only verifies and cleans up,
 * with no move.
 */
internal suspend fun CaltaniaGameArchiveMaterializer.commitPublishedSession(
    session: PublishedSession,
): GameArchiveMaterializationResult = runCatching {
    validateBinding(session.request.restoreTaskId, session.request.manifest)
    val destination = authorization.destination
    if (!verifyTreeForCommit(
            root = destination,
            manifest = session.request.manifest,
            phase = GameArchiveMaterializationCommitPhase.VERIFYING_DESTINATION,
        )
    ) {
        return@runCatching failed(
            GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
            retryable = false,
        )
    }
    removeRecoveryArtifacts(session.paths)
    GameArchiveMaterializationResult.Completed(receipt(session.request.manifest))
}.getOrElse { cause ->
    if (cause is CancellationException) {
        throw cause
    }
    if (cause !is Exception) {
        throw cause
    }
    // I/O failures here are retryable; out-of-space also notifies onSpaceRequired.
    if (cause is IOException) {
        val space = TaskStorageSpace.fromNoSpace(
            cause,
            authorization.destination,
            StorageSpacePhase.RESTORE,
            usableSpaceBytes,
        )
        if (space != null) {
            onSpaceRequired(space)
            return@getOrElse failed(
                GameArchiveMaterializationFailureCode.SPACE_REQUIRED,
                retryable = true,
            )
        }
        return@getOrElse failed(
            GameArchiveMaterializationFailureCode.LOCAL_IO,
            retryable = true,
        )
    }
    // Every other Exception, including IllegalArgumentException, becomes non-retryable LOCAL_IO.
    failed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = false)
}
