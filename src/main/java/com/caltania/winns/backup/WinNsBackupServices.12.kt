package com.caltania.winns.backup

import android.content.Context
import com.caltania.winns.backup.archive.hasBaiduUserFileDeletionConflict
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.data.baidu.BaiduFailureCode
import dev.obnofen.data.baidu.BaiduProviderException
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class WinNsBackupServices(
    private val appContext: Context,
    private val listedArchiveScopes: ConcurrentHashMap<String, AccountBoundArchiveScopeKey>,
    private val ambiguousArchiveListings: ConcurrentHashMap.KeySetView<String, Boolean>,
) : BackupServices {

    override suspend fun requestBaiduUserFileDelete(file: BaiduUserFileItem): BackupArchiveActionResult =
        withContext(Dispatchers.IO) {
            // Holding cloudMutationMutex keeps the busy-task check and the delete from
            // interleaving with other cloud mutations that take the same lock.
            cloudMutationMutex.withLock {
                try {
                    val account = winnsSessions.currentAccountState()
                        ?: return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED,
                        )
                    val userId = account.userId
                        ?: return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED,
                        )
                    // A file with no account id is treated as changed, not as a disconnected
                    // account.
                    val scopeAccountId = file.accountOpaqueId
                        ?: return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_FILE_CHANGED,
                        )
                    if (scopeAccountId != baiduTokens.currentAccountOpaqueId()) {
                        return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                        )
                    }
                    val activeTasks = tasks
                    if (
                        hasBaiduUserFileDeletionConflict(
                            activeTasks,
                            File(appContext.filesDir, "baidu_user_tasks"),
                            file,
                        )
                    ) {
                        return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_FILE_BUSY)
                    }
                    val leaseManager = baiduAccessTokenLeases
                        ?: return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED,
                        )
                    val lease = leaseManager.acquire(null)
                        ?: return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED,
                        )
                    // The lease can belong to a different Baidu account than the one the file was
                    // listed under. Deleting with it would act on the wrong drive.
                    if (lease.accountOpaqueId != scopeAccountId) {
                        return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                        )
                    }
                    // The session may have changed while the lease was being acquired, so this
                    // checks the user, bearer token and Baidu account again just before deleting.
                    val currentAccount = winnsSessions.currentAccountState()
                    if (
                        currentAccount?.userId != userId ||
                        winnsSessions.currentBearerToken() == null ||
                        baiduTokens.currentAccountOpaqueId() != scopeAccountId
                    ) {
                        return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                        )
                    }
                    baiduDriveClient.deleteUserEntryAfterRecheck(file, lease)
                    BackupArchiveActionResult.Acknowledged
                } catch (cancelled: CancellationException) {
                    throw cancelled
                } catch (providerFailure: BaiduProviderException) {
                    BackupArchiveActionResult.Rejected(
                        when {
                            // Checked before the failure code: when the remote delete may already
                            // have happened, the result is reported as uncertain, whatever the
                            // code is.
                            providerFailure.remoteMutationMayHaveOccurred ->
                                BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN
                            providerFailure.code == BaiduFailureCode.ACCOUNT_MISMATCH ->
                                BackupIssue.BAIDU_ACCOUNT_MISMATCH
                            providerFailure.code == BaiduFailureCode.INTEGRITY_MISMATCH ->
                                BackupIssue.BAIDU_FILE_CHANGED
                            else -> BackupIssue.BAIDU_FILE_DELETE_FAILED
                        },
                    )
                } catch (failure: Exception) {
                    BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_FILE_DELETE_FAILED)
                }
            }
        }

    private fun rememberArchiveList(
        result: ArchiveLibraryReadResult,
        scopeKey: AccountBoundArchiveScopeKey,
    ) {
        // Only loaded results are recorded, and a null game list records nothing.
        if (result !is ArchiveLibraryReadResult.Loaded) return
        result.games?.forEach { game ->
            val key = archiveListingKey(game.gameId, game.latestObservedBackupId)
            // The first scope stays in the map. If the same key is later listed under another
            // scope, it is marked ambiguous and never overwritten here.
            val previous = listedArchiveScopes.putIfAbsent(key, scopeKey)
            if (previous != null && previous != scopeKey) ambiguousArchiveListings.add(key)
        }
    }

    /**
     * For example, game "g1" with backup "b7" gives "g1/b7".
     */
    private fun archiveListingKey(gameId: String, backupId: String): String = "$gameId/$backupId"

}
