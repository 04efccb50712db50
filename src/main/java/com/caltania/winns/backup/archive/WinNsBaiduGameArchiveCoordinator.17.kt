/*
 * Turns failures from archive planning, publishing, restoring, transfer and the cloud provider
 * into two results: a MappedTransferFailure, which holds a transfer code and a retry flag, and a
 * BackupIssue. The mappers chain. A publish or restore failure whose code is TRANSFER or PROVIDER
 * hands off to its nested ArchiveTransferFailure or ProviderFailure, and a transfer failure with
 * code PROVIDER hands off again, so the innermost failure decides the result. Small helpers check
 * display names, build request contexts that share one random suffix, and find the game target
 * that a restore landed in.
 */
package com.caltania.winns.backup.archive

import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.toGameId

import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.model.GameId
import dev.obnofen.data.transfer.ArchiveTransferFailure
import dev.obnofen.data.transfer.ArchiveTransferFailureCode
import dev.obnofen.data.transfer.GameArchiveMaterializationFailureCode
import dev.obnofen.data.transfer.GameArchivePublishFailure
import dev.obnofen.data.transfer.GameArchivePublishFailureCode
import dev.obnofen.data.transfer.GameArchiveRestoreFailure
import dev.obnofen.data.transfer.GameArchiveRestoreFailureCode
import dev.obnofen.feature.backup.BackupIssue

import java.nio.file.Path
import java.text.Normalizer
import java.util.UUID

// Id of the single game target rooted at the restore destination, if it belongs to the given game.
internal fun restoredArchivePlayableTargetId(
    gameId: GameId,
    destination: Path,
    runtimeTargets: List<RuntimeTarget>,
    resolveGameRoot: (String) -> Path?,
): String? {
    // The path is made absolute and normalized so that a destination such as
    // "/data/games/../games/a" compares equal to a resolved root "/data/games/a"; normalize works
    // only on the path text and does not follow symbolic links.
    val expectedRoot = destination.toAbsolutePath().normalize()
    // If the resolver throws or returns null, that target is left out instead of failing the call.
    // singleOrNull gives null when no GAME target, or more than one, has this root, so an unclear
    // match yields no id. A single match that belongs to another game also yields null.
    return runtimeTargets
        .filter { target ->
            target.kind == RuntimeTargetKind.GAME &&
                runCatching { resolveGameRoot(target.id) }
                    .getOrNull()?.toAbsolutePath()?.normalize() == expectedRoot
        }
        .singleOrNull()
        ?.takeIf { target -> target.toGameId() == gameId }
        ?.id
}

/**
 * Returns the trimmed name or null. It is null when the name is blank, longer than 512 UTF-16
 * chars, holds an ISO control char, or takes more than 1024 UTF-8 bytes. Both size limits apply:
 * 400 CJK chars pass the 512 check but need 1200 bytes, so they are rejected.
 */
internal fun normalizedDisplayName(value: String): String? {
    // NFC runs before the checks, so a name is measured in composed form: "e" followed by U+0301
    // counts as one char, not two.
    val normalized = Normalizer.normalize(value.trim(), Normalizer.Form.NFC)
    return normalized.takeIf { candidate ->
        candidate.isNotBlank() &&
            candidate.length <= 512 &&
            candidate.none(Char::isISOControl) &&
            candidate.toByteArray(Charsets.UTF_8).size <= 1024
    }
}

/**
 * Gives 32 lowercase hex chars from a random UUID with the dashes removed. Each call returns a new
 * value, so a caller that needs the same suffix twice must keep it.
 */
internal fun randomStableSuffix(): String = UUID.randomUUID().toString().replace("-", "")

/**
 * The request id and the operation id share one suffix, so they can be matched to each other. For
 * example, the label "restore" gives "restore-request-<hex>" and "restore-operation-<hex>".
 */
internal fun newReadContext(label: String): ProviderRequestContext {
    val suffix = randomStableSuffix()
    return ProviderRequestContext(
        requestId = ProviderRequestId("$label-request-$suffix"),
        logicalOperationId = "$label-operation-$suffix",
    )
}

internal fun prepareRejected(issue: BackupIssue): GameArchiveTaskPreparationResult.Rejected =
    GameArchiveTaskPreparationResult.Rejected(issue)

private fun succeeded(taskId: String): GameArchiveTaskExecutionResult.Succeeded =
    GameArchiveTaskExecutionResult.Succeeded(taskId)

private fun rejected(
    taskId: String,
    issue: BackupIssue,
): GameArchiveTaskExecutionResult.Rejected =
    GameArchiveTaskExecutionResult.Rejected(taskId, issue)

/**
 * Pairs a non-retryable INTEGRITY_FAILED with ARCHIVE_ACTION_REJECTED, the same pair the mappers
 * below return for integrity-type failures.
 */
internal fun integrityPreflightFailure(): UploadIndexPreflight.Failed =
    UploadIndexPreflight.Failed(
        failure = mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false),
        issue = BackupIssue.ARCHIVE_ACTION_REJECTED,
    )

/**
 * Only LOCAL_IO counts as retryable; every other plan failure is treated as permanent.
 */
internal val CaltaniaGameArchivePlanFailure.retryable: Boolean
    get() = this == CaltaniaGameArchivePlanFailure.LOCAL_IO

/**
 * This when lists every constant, so a new plan failure constant will not compile until it gets a
 * branch. TARGET_REJECTED is reported as SOURCE_CHANGED, and problems in the shape of the source
 * tree become UNSUPPORTED_FORMAT.
 */
internal fun CaltaniaGameArchivePlanFailure.toTransferFailureCode(): TransferFailureCode =
    when (this) {
        CaltaniaGameArchivePlanFailure.LOCAL_IO -> TransferFailureCode.IO
        CaltaniaGameArchivePlanFailure.SOURCE_CHANGED -> TransferFailureCode.SOURCE_CHANGED
        CaltaniaGameArchivePlanFailure.TARGET_REJECTED -> TransferFailureCode.SOURCE_CHANGED
        CaltaniaGameArchivePlanFailure.EMPTY_SOURCE,
        CaltaniaGameArchivePlanFailure.SYMBOLIC_LINK,
        CaltaniaGameArchivePlanFailure.SPECIAL_FILE,
        CaltaniaGameArchivePlanFailure.HARD_LINK,
        CaltaniaGameArchivePlanFailure.PATH_COLLISION,
        CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED,
        -> TransferFailureCode.UNSUPPORTED_FORMAT
    }

/**
 * The three failures that map to IO or SOURCE_CHANGED above become LOCAL_GAME_NOT_AVAILABLE. The
 * else covers all the rest, so a new constant falls into ARCHIVE_ACTION_REJECTED without any
 * compiler error.
 */
private fun CaltaniaGameArchivePlanFailure.toBackupIssue(): BackupIssue =
    when (this) {
        CaltaniaGameArchivePlanFailure.LOCAL_IO,
        CaltaniaGameArchivePlanFailure.SOURCE_CHANGED,
        CaltaniaGameArchivePlanFailure.TARGET_REJECTED,
        -> BackupIssue.LOCAL_GAME_NOT_AVAILABLE
        else -> BackupIssue.ARCHIVE_ACTION_REJECTED
    }

/**
 * INVALID_REQUEST and COMMIT_NOT_AUTHORIZED both become a non-retryable INTERNAL; only TRANSFER
 * takes its retry flag from the nested failure.
 */
private fun GameArchivePublishFailure.toTransferFailure(): MappedTransferFailure =
    when (code) {
        GameArchivePublishFailureCode.INVALID_REQUEST ->
            mapped(TransferFailureCode.INTERNAL, retryable = false)

        GameArchivePublishFailureCode.SOURCE_MISSING ->
            mapped(TransferFailureCode.SOURCE_CHANGED, retryable = false)

        // requireNotNull throws IllegalArgumentException when the code is TRANSFER but
        // transferFailure is absent, so the code and its nested failure must be set together.
        GameArchivePublishFailureCode.TRANSFER ->
            requireNotNull(transferFailure).toTransferFailure()

        GameArchivePublishFailureCode.COMMIT_NOT_AUTHORIZED ->
            mapped(TransferFailureCode.INTERNAL, retryable = false)
    }

private fun GameArchivePublishFailure.toBackupIssue(): BackupIssue =
    when (code) {
        GameArchivePublishFailureCode.INVALID_REQUEST ->
            BackupIssue.ARCHIVE_ACTION_REJECTED
        GameArchivePublishFailureCode.SOURCE_MISSING ->
            BackupIssue.LOCAL_GAME_NOT_AVAILABLE
        GameArchivePublishFailureCode.TRANSFER ->
            requireNotNull(transferFailure).toBackupIssue()
        // COMMIT_NOT_AUTHORIZED maps to the general ACTION_REJECTED, not to the archive-specific
        // issue used for INVALID_REQUEST.
        GameArchivePublishFailureCode.COMMIT_NOT_AUTHORIZED ->
            BackupIssue.ACTION_REJECTED
    }

private fun GameArchiveRestoreFailure.toTransferFailure(): MappedTransferFailure =
    when (code) {
        // PROVIDER and TRANSFER hand off to the nested failure, and each throws when that failure
        // is missing.
        GameArchiveRestoreFailureCode.PROVIDER ->
            requireNotNull(providerFailure).toTransferFailure()

        GameArchiveRestoreFailureCode.TRANSFER ->
            requireNotNull(transferFailure).toTransferFailure()

        GameArchiveRestoreFailureCode.MATERIALIZATION ->
            when (materializationFailure) {
                // A missing materialization detail is treated like an integrity failure, so it is
                // never retryable.
                null,
                GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                -> mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false)

                // SPACE_REQUIRED and LOCAL_IO take the retry flag of the restore failure; every
                // other materialization case is fixed at false.
                GameArchiveMaterializationFailureCode.SPACE_REQUIRED ->
                    mapped(TransferFailureCode.SPACE_REQUIRED, retryable = retryable)

                GameArchiveMaterializationFailureCode.UNSUPPORTED_COMPRESSION ->
                    mapped(TransferFailureCode.UNSUPPORTED_FORMAT, retryable = false)

                GameArchiveMaterializationFailureCode.LOCAL_IO ->
                    mapped(TransferFailureCode.IO, retryable = retryable)
            }

        GameArchiveRestoreFailureCode.INVALID_CAPABILITY ->
            mapped(TransferFailureCode.UNSUPPORTED_FORMAT, retryable = false)

        // Mismatches in the index, the provider state or the metadata are all reported as
        // non-retryable integrity failures.
        GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX,
        GameArchiveRestoreFailureCode.PROVIDER_STATE_CHANGED,
        GameArchiveRestoreFailureCode.METADATA_INVALID,
        GameArchiveRestoreFailureCode.OBJECT_MISSING,
        ->
            mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false)

        GameArchiveRestoreFailureCode.INVALID_REQUEST,
        GameArchiveRestoreFailureCode.COMMIT_NOT_AUTHORIZED,
        ->
            mapped(TransferFailureCode.INTERNAL, retryable = false)
    }

private fun GameArchiveRestoreFailure.toBackupIssue(): BackupIssue =
    when (code) {
        GameArchiveRestoreFailureCode.PROVIDER ->
            requireNotNull(providerFailure).toBackupIssue()
        GameArchiveRestoreFailureCode.TRANSFER ->
            requireNotNull(transferFailure).toBackupIssue()
        GameArchiveRestoreFailureCode.COMMIT_NOT_AUTHORIZED ->
            BackupIssue.ACTION_REJECTED
        // Every MATERIALIZATION failure becomes ARCHIVE_ACTION_REJECTED whatever its detail,
        // including SPACE_REQUIRED.
        GameArchiveRestoreFailureCode.MATERIALIZATION,
        GameArchiveRestoreFailureCode.VERSION_NOT_IN_INDEX,
        GameArchiveRestoreFailureCode.PROVIDER_STATE_CHANGED,
        GameArchiveRestoreFailureCode.METADATA_INVALID,
        GameArchiveRestoreFailureCode.OBJECT_MISSING,
        GameArchiveRestoreFailureCode.INVALID_CAPABILITY,
        GameArchiveRestoreFailureCode.INVALID_REQUEST,
        -> BackupIssue.ARCHIVE_ACTION_REJECTED
    }

private fun ArchiveTransferFailure.toTransferFailure(): MappedTransferFailure =
    when (code) {
        // Only these two codes keep the failure's own retry flag. Every other code sets it to
        // false, apart from PROVIDER, which uses the provider's mapping.
        ArchiveTransferFailureCode.LOCAL_IO,
        ArchiveTransferFailureCode.CHECKPOINT_UNAVAILABLE,
        -> mapped(TransferFailureCode.IO, retryable = retryable)

        ArchiveTransferFailureCode.SOURCE_CHANGED ->
            mapped(TransferFailureCode.SOURCE_CHANGED, retryable = false)

        ArchiveTransferFailureCode.OBJECT_TOO_LARGE,
        ArchiveTransferFailureCode.INVALID_CAPABILITY,
        ->
            mapped(TransferFailureCode.UNSUPPORTED_FORMAT, retryable = false)

        ArchiveTransferFailureCode.PROVIDER ->
            requireNotNull(providerFailure).toTransferFailure()

        // Conflicts and changes in the checkpoint, the destination or the remote side are all
        // treated as non-retryable integrity failures.
        ArchiveTransferFailureCode.CHECKPOINT_CORRUPT,
        ArchiveTransferFailureCode.CHECKPOINT_CONFLICT,
        ArchiveTransferFailureCode.CHECKPOINT_MISMATCH,
        ArchiveTransferFailureCode.DESTINATION_CONFLICT,
        ArchiveTransferFailureCode.DESTINATION_CHANGED,
        ArchiveTransferFailureCode.REMOTE_CONFLICT,
        ArchiveTransferFailureCode.REMOTE_CHANGED,
        ArchiveTransferFailureCode.INTEGRITY_FAILED,
        -> mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false)
    }

/**
 * An attached providerFailure decides the issue even when the code is not PROVIDER. For example, a
 * LOCAL_IO failure that carries AUTHORIZATION_REQUIRED yields BAIDU_AUTHORIZATION_EXPIRED. Only
 * when no provider failure is attached does SOURCE_CHANGED become LOCAL_GAME_NOT_AVAILABLE.
 * toTransferFailure reads providerFailure only for the PROVIDER code.
 */
private fun ArchiveTransferFailure.toBackupIssue(): BackupIssue =
    providerFailure?.toBackupIssue()
        ?: when (code) {
            ArchiveTransferFailureCode.SOURCE_CHANGED ->
                BackupIssue.LOCAL_GAME_NOT_AVAILABLE
            else -> BackupIssue.ARCHIVE_ACTION_REJECTED
        }

private fun ProviderFailure.toTransferFailure(): MappedTransferFailure =
    when (code) {
        // AUTHORIZATION_REQUIRED and QUOTA_EXCEEDED are always marked retryable, whatever flag the
        // provider failure carries.
        ProviderFailureCode.AUTHORIZATION_REQUIRED ->
            mapped(TransferFailureCode.AUTHORIZATION_REQUIRED, retryable = true)

        ProviderFailureCode.ACCOUNT_MISMATCH ->
            mapped(TransferFailureCode.OWNERSHIP_UNCONFIRMED, retryable = false)

        ProviderFailureCode.QUOTA_EXCEEDED ->
            mapped(TransferFailureCode.CLOUD_SPACE_REQUIRED, retryable = true)

        // Rate limits, transient I/O and outages keep the provider's own retry flag.
        ProviderFailureCode.RATE_LIMITED,
        ProviderFailureCode.TRANSIENT_IO,
        ProviderFailureCode.SERVICE_UNAVAILABLE,
        -> mapped(TransferFailureCode.PROVIDER_RETRYABLE, retryable = retryable)

        ProviderFailureCode.CONFLICT,
        ProviderFailureCode.NOT_FOUND,
        ProviderFailureCode.INTEGRITY_FAILED,
        ProviderFailureCode.INVALID_PROVIDER_RESPONSE,
        ProviderFailureCode.REMOTE_STATE_UNCERTAIN,
        -> mapped(TransferFailureCode.INTEGRITY_FAILED, retryable = false)

        // Missing capabilities, a refused destructive authorization and a disabled provider become
        // a non-retryable INTERNAL.
        ProviderFailureCode.UNSUPPORTED_CAPABILITY,
        ProviderFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED,
        ProviderFailureCode.PROVIDER_DISABLED,
        -> mapped(TransferFailureCode.INTERNAL, retryable = false)
    }

/**
 * Only authorization and account mismatch get provider-specific issues; every other code,
 * QUOTA_EXCEEDED included, becomes ARCHIVE_ACTION_REJECTED.
 */
private fun ProviderFailure.toBackupIssue(): BackupIssue =
    when (code) {
        ProviderFailureCode.AUTHORIZATION_REQUIRED ->
            BackupIssue.BAIDU_AUTHORIZATION_EXPIRED
        ProviderFailureCode.ACCOUNT_MISMATCH ->
            BackupIssue.BAIDU_ACCOUNT_MISMATCH
        ProviderFailureCode.DESTRUCTIVE_AUTHORIZATION_REJECTED,
        ProviderFailureCode.CONFLICT,
        ProviderFailureCode.PROVIDER_DISABLED,
        ProviderFailureCode.INTEGRITY_FAILED,
        ProviderFailureCode.NOT_FOUND,
        ProviderFailureCode.UNSUPPORTED_CAPABILITY,
        ProviderFailureCode.INVALID_PROVIDER_RESPONSE,
        ProviderFailureCode.REMOTE_STATE_UNCERTAIN,
        ProviderFailureCode.QUOTA_EXCEEDED,
        -> BackupIssue.ARCHIVE_ACTION_REJECTED
        // Transient failures also show ARCHIVE_ACTION_REJECTED, so whether a failure can be
        // retried shows only in the transfer mapping, not in the issue.
        ProviderFailureCode.RATE_LIMITED,
        ProviderFailureCode.TRANSIENT_IO,
        ProviderFailureCode.SERVICE_UNAVAILABLE,
        -> BackupIssue.ARCHIVE_ACTION_REJECTED
    }

/**
 * Every mapping in this file builds its MappedTransferFailure through this function.
 */
internal fun mapped(
    code: TransferFailureCode,
    retryable: Boolean,
): MappedTransferFailure = MappedTransferFailure(code = code, retryable = retryable)
