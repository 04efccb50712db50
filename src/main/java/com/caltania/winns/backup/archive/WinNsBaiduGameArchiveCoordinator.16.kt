package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.game.CloudArchiveCard
import dev.obnofen.core.backup.game.GameRecord
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.model.GameId
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.transfer.ValidatedRemoteGameArchiveCard
import dev.obnofen.feature.backup.BackupIssue
import java.security.SecureRandom

class WinNsBaiduGameArchiveCoordinator(
    private val repositories: FileBackupRepositories,
    private val clockMillis: () -> Long = { System.currentTimeMillis() },
    internal val taskDriver: GameArchiveTaskStateDriver,
    private val removedCloudRecords: RemovedCloudArchiveRecords
) {
    private interface PreparedExecution {
        data object Ready : PreparedExecution
        data object AlreadySucceeded : PreparedExecution
        data class Rejected(val issue: BackupIssue) : PreparedExecution
    }

    private suspend fun cacheCloudCard(
        gameId: GameId,
        remote: ValidatedRemoteGameArchiveCard
    ): Boolean {
        if (remote.index.gameId != gameId) {
            return false
        }
        // Throws IllegalArgumentException when the remote index carries no digest.
        val digest = requireNotNull(remote.remoteIndex.sha256)
        // The card is not cached when removedCloudRecords does not accept this digest for the
        // game.
        if (!removedCloudRecords.acceptFresh(gameId, digest)) {
            return false
        }
        // Each version's updatedAtEpochMillis becomes the card's updatedAtEpochMillis.
        val cloudCards = remote.index.archives.map { version ->
            CloudArchiveCard(
                backupId = version.backupId,
                state = version.state,
                storedBytes = version.storedBytes,
                updatedAtEpochMillis = version.updatedAtEpochMillis
            )
        }
        // Up to three attempts; a write conflict re-reads the record and tries again.
        repeat(3) {
            // A negative clock reading is clamped to 0.
            val now = clockMillis().coerceAtLeast(0L)
            val expectation: RecordExpectation
            val candidate = when (val current = repositories.read(gameId)) {
                RepositoryRead.Missing -> {
                    // Absent makes the store fail with a conflict if another writer created the
                    // record after this read.
                    expectation = RecordExpectation.Absent
                    GameRecord(
                        gameId = gameId,
                        displayName = remote.index.displayName,
                        createdAtEpochMillis = now,
                        updatedAtEpochMillis = now,
                        cloudArchives = cloudCards
                    )
                }

                is RepositoryRead.Quarantined, is RepositoryRead.Unavailable -> return false
                is RepositoryRead.Found -> {
                    val existing = current.value
                    if (existing.displayName == remote.index.displayName &&
                        existing.cloudArchives == cloudCards
                    ) {
                        // The record already matches, so nothing is written and the revision and
                        // timestamp stay unchanged.
                        return true
                    }
                    // At Long.MAX_VALUE the revision cannot advance, so caching reports false
                    // instead of wrapping to a negative revision.
                    val nextRevision = try {
                        Math.addExact(existing.revision, 1L)
                    } catch (e: ArithmeticException) {
                        return false
                    }
                    expectation = RecordExpectation.Revision(existing.revision)
                    existing.copy(
                        displayName = remote.index.displayName,
                        updatedAtEpochMillis = maxOf(now, existing.updatedAtEpochMillis),
                        cloudArchives = cloudCards,
                        revision = nextRevision
                    )
                }
            }
            when (repositories.store(candidate, expectation)) {
                is RepositoryWrite.Stored -> return true
                is RepositoryWrite.Conflict -> Unit

                is RepositoryWrite.Rejected, is RepositoryWrite.Unavailable -> return false
            }
        }
        // Three conflicts in a row end with false.
        return false
    }

    private fun newUploadDescriptorSkeleton(
        scope: ProviderArchiveScope,
        gameId: GameId,
        targetId: String,
        displayName: String
    ): GameArchiveOperationDescriptor {
        // One suffix is shared by the task id, backup id, request id and idempotency key, so all
        // four name the same upload; each call draws a new one.
        val operationSuffix = randomStableSuffix()
        val now = clockMillis().coerceAtLeast(0L)
        return GameArchiveOperationDescriptor(
            GameArchiveOperationKind.UPLOAD,
            TransferTaskId("upload-task-$operationSuffix"),
            BackupId("backup-$operationSuffix"),
            gameId,
            targetId,
            scope,
            ProviderRequestContext(
                requestId = ProviderRequestId("upload-request-$operationSuffix"),
                operationIdempotencyKey = "upload-operation-$operationSuffix"
            ),
            displayName,
            now,
            now,
            DEFERRED_UPLOAD_MANIFEST_SHA256
        )
    }

    private fun newRestoreDescriptor(
        scope: ProviderArchiveScope,
        gameId: GameId,
        backupId: BackupId,
        targetId: String,
        displayName: String,
        completedAtEpochMillis: Long,
        manifestSha256: Sha256Digest,
        restoreDestination: GameArchiveRestoreDestinationBinding
    ): GameArchiveOperationDescriptor {
        // The given backupId is kept; only the task and request identifiers get the fresh suffix.
        val operationSuffix = randomStableSuffix()
        val now = clockMillis().coerceAtLeast(0L)
        return GameArchiveOperationDescriptor(
            GameArchiveOperationKind.RESTORE,
            TransferTaskId("restore-task-$operationSuffix"),
            backupId,
            gameId,
            targetId,
            scope,
            ProviderRequestContext(
                requestId = ProviderRequestId("restore-request-$operationSuffix"),
                operationIdempotencyKey = "restore-operation-$operationSuffix"
            ),
            displayName,
            now,
            completedAtEpochMillis,
            manifestSha256,
            restoreDestination
        )
    }

    private suspend fun failActiveTask(
        gameId: GameId,
        failureCode: TransferFailureCode,
        retryable: Boolean,
        issue: BackupIssue
    ) = run {
        taskDriver.recordFailure(gameId, failureCode, retryable)
        rejected(gameId, issue)
    }

    private suspend fun rejectResumeAfterSettlement(
        gameId: GameId,
        issue: BackupIssue,
        failureCode: TransferFailureCode,
        retryable: Boolean
    ) = run {
        taskDriver.recordExecutionFailure(gameId, failureCode, retryable)
        rejected(gameId, issue)
    }

    private companion object
}

/**
 * Returns 32 lowercase hex characters built from 16 bytes of SecureRandom output.
 */
internal fun randomStableSuffix(): String {
    val bytes = ByteArray(16)
    SecureRandom().nextBytes(bytes)
    val hex = "0123456789abcdef"
    return buildString(32) {
        bytes.forEach { byte ->
            val value = byte.toInt() and 0xff
            // The byte is masked with 0xff so negative bytes index the table correctly; for
            // example byte -89 becomes 167, giving 'a' (167 ushr 4 = 10) then '7' (167 and 0x0f =
            // 7).
            append(hex[value ushr 4])
            append(hex[value and 0x0f])
        }
    }
}
