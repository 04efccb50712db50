package com.caltania.winns.backup.archive

import com.caltania.winns.backup.archive.CaltaniaGameArchiveMaterializer.CandidateSession
import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.TaskStorageSpace

import dev.obnofen.data.transfer.GameArchiveMaterializationCommitPhase
import dev.obnofen.data.transfer.GameArchiveMaterializationFailureCode
import dev.obnofen.data.transfer.GameArchiveMaterializationResult

import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException

/**
 * Publishes the staged candidate tree at the authorized destination. Every failure becomes a
 * failed result, except cancellation and non-Exception throwables, which are rethrown.
 */
internal suspend fun CaltaniaGameArchiveMaterializer.commitCandidateSession(
    session: CandidateSession,
): GameArchiveMaterializationResult {
    return runCatching {
        validateBinding(session.request.restoreTaskId, session.request.manifest)
        val destination = authorization.destination
        // A destination with no parent throws IllegalArgumentException, which is reported as
        // INTEGRITY_FAILED.
        val parent = requireNotNull(destination.parent)
        validateDestinationBoundary(destination, parent)
        val receipt = receipt(session.request.manifest)
        // An existing destination is never overwritten. If it already matches the manifest, the
        // commit counts as complete; otherwise it fails without retry.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            return@runCatching if (verifyTreeForCommit(
                    root = destination,
                    manifest = session.request.manifest,
                    phase = GameArchiveMaterializationCommitPhase.VERIFYING_DESTINATION,
                )
            ) {
                removeRecoveryArtifacts(session.paths)
                GameArchiveMaterializationResult.Completed(receipt)
            } else {
                failed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = false)
            }
        }

        val receiptProgress = commitProgress(
            phase = GameArchiveMaterializationCommitPhase.CHECKING_RECEIPTS,
            total = session.request.manifest.objects.size,
        )
        // Every object needs a valid applied receipt before publishing. One stale receipt fails
        // the whole commit as STAGING_CHANGED.
        session.request.manifest.objects.forEach { archiveObject ->
            if (!hasValidAppliedReceipt(session.request.manifest, session.paths, archiveObject)) {
                return@runCatching failed(
                    GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                    retryable = false,
                )
            }
            receiptProgress.itemCompleted()
        }
        receiptProgress.finish()

        // There is one progress unit per file and per directory, e.g. 10 files + 3 directories =
        // 13. Overflow throws ArithmeticException, which is reported as retryable LOCAL_IO.
        val timestampProgress = commitProgress(
            phase = GameArchiveMaterializationCommitPhase.APPLYING_TIMESTAMPS,
            total = Math.addExact(
                session.request.manifest.files.size,
                session.request.manifest.directories.size,
            ),
        )
        applyTimestamps(
            session.paths.candidate,
            manifest = session.request.manifest,
            progress = timestampProgress,
        )
        timestampProgress.finish()

        // Files plus expected directories plus one more unit, e.g. 10 files + 4 directories + 1 =
        // 15.
        val flushProgress = commitProgress(
            phase = GameArchiveMaterializationCommitPhase.FLUSHING_FILES,
            total = Math.addExact(
                session.request.manifest.files.size,
                Math.addExact(expectedDirectories(session.request.manifest).size, 1),
            ),
        )
        forceCandidateFiles(
            session.paths.candidate,
            manifest = session.request.manifest,
            progress = flushProgress,
        )
        flushProgress.finish()
        // Verification runs after timestamps and flushing, so the check sees the candidate exactly
        // as it will be published.
        if (!verifyTreeForCommit(
                root = session.paths.candidate,
                manifest = session.request.manifest,
                phase = GameArchiveMaterializationCommitPhase.VERIFYING_CANDIDATE,
            )
        ) {
            return@runCatching failed(
                GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
        }
        val publishProgress = commitProgress(
            phase = GameArchiveMaterializationCommitPhase.PUBLISHING_DESTINATION,
            total = 1,
        )
        // The boundary is checked again right before the move, since the destination may have
        // changed during the commit steps. The require turns a destination that appeared meanwhile
        // into INTEGRITY_FAILED.
        validateDestinationBoundary(destination, parent)
        require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
        // An atomic rename makes the destination appear whole or not at all. Without atomic move
        // support, the commit fails without a fallback copy.
        try {
            Files.move(
                session.paths.candidate,
                destination,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            return@runCatching failed(
                GameArchiveMaterializationFailureCode.LOCAL_IO,
                retryable = false,
            )
        }
        // The parent directory is flushed so the rename itself survives a crash.
        parent.forceDirectory()
        publishProgress.itemCompleted()
        publishProgress.finish()
        if (!verifyTreeForCommit(
                root = destination,
                manifest = session.request.manifest,
                phase = GameArchiveMaterializationCommitPhase.VERIFYING_DESTINATION,
            )
        ) {
            // Best-effort rollback of the published tree back to the candidate location.
            runCatching {
                // The tree is moved back only if the candidate path is free, so nothing there is
                // overwritten. Any rollback error is swallowed by the inner runCatching.
                if (!Files.exists(session.paths.candidate, LinkOption.NOFOLLOW_LINKS)) {
                    Files.move(
                        destination,
                        session.paths.candidate,
                        StandardCopyOption.ATOMIC_MOVE,
                    )
                    parent.forceDirectory()
                }
            }
            return@runCatching failed(
                GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
        }
        removeRecoveryMetadata(session.paths)
        GameArchiveMaterializationResult.Completed(receipt)
    }.getOrElse { cause ->
        when (cause) {
            is CancellationException -> throw cause
            !is Exception -> throw cause
            is SecurityException -> failed(
                GameArchiveMaterializationFailureCode.LOCAL_IO,
                retryable = false,
            )
            is IllegalArgumentException -> failed(
                GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
            is IOException -> {
                // An IOException recognized as out-of-space is reported to onSpaceRequired and
                // retried as SPACE_REQUIRED. Any other IOException is retryable LOCAL_IO.
                val space = TaskStorageSpace.fromNoSpace(
                    cause,
                    authorization.destination,
                    StorageSpacePhase.RESTORE,
                    usableSpaceBytes,
                )
                if (space != null) {
                    onSpaceRequired(space)
                    failed(
                        GameArchiveMaterializationFailureCode.SPACE_REQUIRED,
                        retryable = true,
                    )
                } else {
                    failed(
                        GameArchiveMaterializationFailureCode.LOCAL_IO,
                        retryable = true,
                    )
                }
            }
            else -> failed(
                GameArchiveMaterializationFailureCode.LOCAL_IO,
                retryable = true,
            )
        }
    }
}
