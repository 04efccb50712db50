package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.data.saveclient.SaveIdempotencyKey
import dev.obnofen.data.saveclient.SaveSnapshot
import dev.obnofen.data.saveclient.SaveSnapshotState
import dev.obnofen.feature.backup.BackupIssue
import java.util.concurrent.CancellationException

/** Runs the membership check; returns null when it passes, otherwise the issue to report. */
internal suspend fun ossMembershipIssue(check: suspend () -> Unit): BackupIssue? =
    try {
        check()
        null
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is never reported as a membership issue by the
        // catch-all below.
        throw error
    } catch (error: MembershipException) {
        ossMembershipIssueForCode(error.code)
    } catch (_: Exception) {
        BackupIssue.MEMBERSHIP_UNAVAILABLE
    }

/**
 * Any code not listed falls back to MEMBERSHIP_UNAVAILABLE.
 */
internal fun ossMembershipIssueForCode(code: String): BackupIssue =
    when (code) {
        "AUTH_REQUIRED", "ACCOUNT_CHANGED" -> BackupIssue.WINNS_LOGIN_REQUIRED
        "MEMBERSHIP_REQUIRED" -> BackupIssue.MEMBERSHIP_REQUIRED
        else -> BackupIssue.MEMBERSHIP_UNAVAILABLE
    }

private fun vaultIdempotencyKey(userId: String, slotId: String, game: String): SaveIdempotencyKey {
    // NUL separators keep fields apart, so ("ab","c") and ("a","bc") hash differently. Equal
    // inputs always yield the same key.
    val digest = Sha256Digest.ofBytes("$userId\u0000$slotId\u0000$game".toByteArray(Charsets.UTF_8))
    return SaveIdempotencyKey("save-vault/${digest.value}")
}

/**
 * Only READY and READY_CONFLICT count; every other state is not downloadable.
 */
internal fun SaveSnapshot.downloadable(): Boolean =
    state == SaveSnapshotState.READY || state == SaveSnapshotState.READY_CONFLICT

private fun OssCloudSaveProfileOpenResult.toBackupIssue(): BackupIssue =
    when (this) {
        is OssCloudSaveProfileOpenResult.Unavailable -> when (reason) {
            OssCloudSaveUnavailableReason.AUTHENTICATION_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
            else -> BackupIssue.OSS_TRANSFER_FAILED
        }
        is OssCloudSaveProfileOpenResult.Rejected -> BackupIssue.OSS_ACTION_UNAVAILABLE
        is OssCloudSaveProfileOpenResult.ServerFailed -> BackupIssue.OSS_TRANSFER_FAILED
        is OssCloudSaveProfileOpenResult.Opened -> BackupIssue.OSS_ACTION_UNAVAILABLE
    }

private fun OssCloudSaveAvailability.Unavailable.toBackupIssue(): BackupIssue =
    when (reason) {
        OssCloudSaveUnavailableReason.AUTHENTICATION_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
        else -> BackupIssue.OSS_TRANSFER_FAILED
    }

private fun deferred(operationId: String, issue: BackupIssue): OssSaveOperationExecutionResult.Deferred =
    OssSaveOperationExecutionResult.Deferred(operationId, issue = issue)
