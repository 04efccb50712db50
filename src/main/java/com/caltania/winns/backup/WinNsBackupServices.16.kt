package com.caltania.winns.backup

import com.caltania.winns.backup.save.ossSaveAccountScope
import dev.obnofen.data.cloudauth.BaiduBrokerResult
import dev.obnofen.data.cloudauth.WinnsAccountResult
import dev.obnofen.data.cloudauth.WinnsAccountState
import dev.obnofen.data.cloudauth.WinnsLogoutResult
import dev.obnofen.data.cloudauth.WinnsPassword
import dev.obnofen.feature.backup.BackupAccountActionResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.WinnsLoginRequest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file is an excerpt of the class WinNsBackupServices. It covers the Baidu unlink,
// the WinNS login and logout actions, and the cached Baidu archive access inspection.
// Members of the class used here but declared elsewhere:
//   private val winnsSessions: AndroidWinnsBearerSessionStore
//   private val brokerClient: BaiduBrokerClient?
//   val winnsAccounts: WinnsAccountSessionClient?
//   private val archiveScopes: AccountBoundArchiveLifecycle
//   private val ossSaveOperations: OssSaveOperationStore
//   private suspend fun doInspectBaiduArchiveAccess(appKeyPresent: Boolean, allowScopeActivation: Boolean): BaiduArchiveAccessInspection
//   private fun clearBaiduArtifacts(): Boolean
//   suspend fun clearAccountBoundArtifacts(): Boolean
internal class WinNsBackupServices : BackupServices {

    @Volatile private var lastInspectionCache: Pair<Long, BaiduArchiveAccessInspection>? = null
    @Volatile private var lastInspectionCompletedAt: Long = 0L
    private val inspectionMutex = Mutex()

    override suspend fun unlinkBaiduAccount(): BackupAccountActionResult {
        val client = brokerClient
            ?: return BackupAccountActionResult.Rejected(BackupIssue.BAIDU_UNLINK_FAILED)
        // Detaching the archive scope comes before the broker unlink, so a local storage failure
        // stops the server unlink from running.
        if (!archiveScopes.detach()) {
            return BackupAccountActionResult.Rejected(BackupIssue.WINNS_SESSION_STORAGE_FAILED)
        }
        return when (val result = client.unlinkAccount()) {
            is BaiduBrokerResult.Success -> {
                if (clearBaiduArtifacts()) BackupAccountActionResult.Acknowledged
                else BackupAccountActionResult.Rejected(BackupIssue.WINNS_SESSION_STORAGE_FAILED)
            }

            is BaiduBrokerResult.Failure -> {
                BackupAccountActionResult.Rejected(
                    result.failure.toAccountIssue(BackupIssue.BAIDU_UNLINK_FAILED)
                )
            }
        }
    }

    override suspend fun loginWinns(request: WinnsLoginRequest): BackupAccountActionResult =
        winnsAccounts?.let { client ->
            val password = runCatching { request.usePassword(WinnsPassword::loginPassword) }
                .getOrElse {
                    // This non-local return exits loginWinns; a throwing usePassword is reported
                    // as invalid credentials.
                    return BackupAccountActionResult.Rejected(BackupIssue.WINNS_INVALID_CREDENTIALS)
                }
            when (val result = client.login(request.username, password)) {
                is WinnsAccountResult.Success -> {
                    // Any exception here, including from the SignedIn cast, is swallowed, and
                    // login is still acknowledged.
                    runCatching {
                        ossSaveOperations.activate(
                            ossSaveAccountScope((result.value as WinnsAccountState.SignedIn).userId)
                        )
                    }
                    BackupAccountActionResult.Acknowledged
                }

                is WinnsAccountResult.Failure -> BackupAccountActionResult.Rejected(result.failure.toBackupIssue())
            }
        } ?: BackupAccountActionResult.Rejected(BackupIssue.WINNS_ACCOUNT_SERVICE_UNAVAILABLE)

    override suspend fun logoutWinns(): BackupAccountActionResult {
        val client = winnsAccounts
            ?: return if (clearAccountBoundArtifacts() && winnsSessions.clearAuthenticatedSession()) {
                BackupAccountActionResult.SignedOutLocally
            } else {
                BackupAccountActionResult.Rejected(BackupIssue.WINNS_SESSION_STORAGE_FAILED)
            }
        return when (val result = client.logout()) {
            WinnsLogoutResult.SignedOut -> BackupAccountActionResult.Acknowledged
            is WinnsLogoutResult.Failed -> if (result.localSessionCleared) {
                BackupAccountActionResult.SignedOutLocally
            } else {
                BackupAccountActionResult.Rejected(result.failure.toBackupIssue())
            }
        }
    }

    private suspend fun inspectBaiduArchiveAccess(
        appKeyPresent: Boolean,
        allowScopeActivation: Boolean = true,
        forceFresh: Boolean = false
    ): BaiduArchiveAccessInspection {
        val requestedAt = System.currentTimeMillis()
        // Callers that queued on the mutex while another inspection ran reuse its result. Example:
        // inspection A starts at 0 s and completes at 20 s. B requested at 5 s sees 20 s elapsed,
        // beyond 15 s, but 5 s < 20 s, so it still gets A's result.
        return inspectionMutex.withLock {
            val now = System.currentTimeMillis()
            val cached = lastInspectionCache
            // Reuse a recent result, or one that finished after this request was made.
            if (!forceFresh && cached != null &&
                (now - cached.first < 15_000L || requestedAt < lastInspectionCompletedAt)
            ) {
                // forceFresh skips both reuse conditions and always runs a new inspection.
                return@withLock cached.second
            }
            doInspectBaiduArchiveAccess(appKeyPresent, allowScopeActivation).also {
                // The cache age counts from when the inspection started, not when it finished.
                lastInspectionCache = now to it
                lastInspectionCompletedAt = System.currentTimeMillis()
            }
        }
    }

}
