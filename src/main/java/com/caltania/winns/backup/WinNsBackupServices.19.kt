package com.caltania.winns.backup

import dev.obnofen.core.backup.provider.ArchiveProviderCapability
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.data.cloudauth.BaiduBrokerFailure
import dev.obnofen.data.cloudauth.BaiduBrokerFailureCode
import dev.obnofen.data.cloudauth.WinnsAccountFailure
import dev.obnofen.data.cloudauth.WinnsAccountFailureCode
import dev.obnofen.data.cloudauth.WinnsAccountState
import dev.obnofen.feature.backup.ApplicationApproval
import dev.obnofen.feature.backup.BackupAccountState
import dev.obnofen.feature.backup.BackupCapabilities
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BaiduConnectRequirement
import dev.obnofen.feature.backup.BaiduConnectionState
import dev.obnofen.feature.backup.WinnsAccountStatus
import dev.obnofen.feature.backup.WinnsAccountUiState

/**
 * Every capability a provider must offer for game archive backup and restore.
 */
internal val REQUIRED_ARCHIVE_CAPABILITIES = setOf(
    ArchiveProviderCapability.ACCOUNT_INSPECTION,
    ArchiveProviderCapability.QUOTA,
    ArchiveProviderCapability.GAME_ARCHIVE_DISCOVERY,
    ArchiveProviderCapability.GAME_ARCHIVE_VERSION_QUERY,
    ArchiveProviderCapability.MULTIPART_PRECREATE,
    ArchiveProviderCapability.MULTIPART_UPLOAD,
    ArchiveProviderCapability.MULTIPART_SESSION_CHECKPOINT,
    ArchiveProviderCapability.MULTIPART_COMMIT,
    ArchiveProviderCapability.REMOTE_QUERY,
    ArchiveProviderCapability.RANGE_DOWNLOAD
)

/**
 * Without an app key, approval is UNKNOWN and the broker counts as unavailable. With one, approval
 * starts PENDING and app review is required first.
 */
internal fun initialBackupCapabilities(appKeyPresent: Boolean) = BackupCapabilities(
    baiduConnection = BaiduConnectionState(
        applicationConfigured = appKeyPresent,
        qualification = if (appKeyPresent) ApplicationApproval.PENDING else ApplicationApproval.UNKNOWN,
        submittedForReview = false,
        accountState = BackupAccountState.NOT_CONNECTED,
        connectedDisplayName = null,
        membershipCertificateVerified = false,
        nativeDelegatedTransferCapability = false,
        connectRequirement = if (appKeyPresent) {
            BaiduConnectRequirement.APP_REVIEW_REQUIRED
        } else {
            BaiduConnectRequirement.BROKER_UNAVAILABLE
        }
    ),
    loading = false
)

/**
 * Both authorization codes send the user to WinNS login. Every code other than OAUTH_DISABLED,
 * including MEMBERSHIP_REQUIRED, reads as broker unavailable.
 */
internal fun BaiduBrokerFailure.toConnectRequirement(): BaiduConnectRequirement = when (code) {
    BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED,
    BaiduBrokerFailureCode.RECENT_AUTH_REQUIRED -> BaiduConnectRequirement.WINNS_LOGIN_REQUIRED
    BaiduBrokerFailureCode.OAUTH_DISABLED -> BaiduConnectRequirement.APP_REVIEW_REQUIRED
    else -> BaiduConnectRequirement.BROKER_UNAVAILABLE
}

private fun BaiduBrokerFailure.toBackupIssue(): BackupIssue = when (code) {
    BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED,
    BaiduBrokerFailureCode.RECENT_AUTH_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
    BaiduBrokerFailureCode.OAUTH_DISABLED -> BackupIssue.BAIDU_APP_REVIEW_REQUIRED
    BaiduBrokerFailureCode.MEMBERSHIP_REQUIRED -> BackupIssue.MEMBERSHIP_REQUIRED
    BaiduBrokerFailureCode.ACCOUNT_MISMATCH -> BackupIssue.BAIDU_ACCOUNT_MISMATCH
    // A replayed session is reported as a plain authorization failure.
    BaiduBrokerFailureCode.SESSION_REPLAYED -> BackupIssue.BAIDU_AUTHORIZATION_FAILED
    else -> BackupIssue.BAIDU_BROKER_UNAVAILABLE
}

/**
 * Only login and account-mismatch codes override the caller's fallback. MEMBERSHIP_REQUIRED,
 * OAUTH_DISABLED and all others return the fallback unchanged.
 */
internal fun BaiduBrokerFailure.toAccountIssue(fallback: BackupIssue): BackupIssue = when (code) {
    BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED,
    BaiduBrokerFailureCode.RECENT_AUTH_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
    BaiduBrokerFailureCode.ACCOUNT_MISMATCH -> BackupIssue.BAIDU_ACCOUNT_MISMATCH
    else -> fallback
}

/**
 * This when has no else branch, so a new WinnsAccountFailureCode fails to compile until it is
 * mapped. INVALID_INPUT is reported as invalid credentials.
 */
private fun WinnsAccountFailure.toBackupIssue(): BackupIssue = when (code) {
    WinnsAccountFailureCode.INVALID_INPUT,
    WinnsAccountFailureCode.INVALID_CREDENTIALS -> BackupIssue.WINNS_INVALID_CREDENTIALS
    WinnsAccountFailureCode.RATE_LIMITED -> BackupIssue.WINNS_LOGIN_RATE_LIMITED
    WinnsAccountFailureCode.STORAGE_FAILED -> BackupIssue.WINNS_SESSION_STORAGE_FAILED
    WinnsAccountFailureCode.SERVICE_UNAVAILABLE,
    WinnsAccountFailureCode.INVALID_RESPONSE,
    WinnsAccountFailureCode.TRANSPORT -> BackupIssue.WINNS_ACCOUNT_SERVICE_UNAVAILABLE
}

internal fun WinnsAccountState.SignedIn.toUiState() = WinnsAccountUiState(
    status = WinnsAccountStatus.SIGNED_IN,
    expiresAtEpochMillis = expiresAtEpochMillis
)

/**
 * The Boolean is true for authorization and availability issues and false for account mismatch and
 * every unlisted issue, which all fall back to INTERNAL.
 */
internal fun BackupIssue.toExecutionFailure(): Pair<TransferFailureCode, Boolean> = when (this) {
    BackupIssue.BAIDU_AUTHORIZATION_EXPIRED,
    BackupIssue.BAIDU_AUTHORIZATION_FAILED,
    BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED -> TransferFailureCode.AUTHORIZATION_REQUIRED to true
    BackupIssue.BAIDU_ACCOUNT_MISMATCH -> TransferFailureCode.OWNERSHIP_UNCONFIRMED to false
    BackupIssue.BAIDU_BROKER_UNAVAILABLE,
    BackupIssue.WINNS_ACCOUNT_SERVICE_UNAVAILABLE,
    BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE -> TransferFailureCode.PROVIDER_RETRYABLE to true
    else -> TransferFailureCode.INTERNAL to false
}

/**
 * A provider AUTHORIZATION_REQUIRED is treated as expired Baidu authorization, so
 * toExecutionFailure turns it into AUTHORIZATION_REQUIRED paired with true.
 */
private fun ProviderFailure.toBackupIssue(): BackupIssue = when (code) {
    ProviderFailureCode.AUTHORIZATION_REQUIRED -> BackupIssue.BAIDU_AUTHORIZATION_EXPIRED
    ProviderFailureCode.ACCOUNT_MISMATCH -> BackupIssue.BAIDU_ACCOUNT_MISMATCH
    else -> BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
}
