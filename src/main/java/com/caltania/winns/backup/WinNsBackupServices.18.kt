package com.caltania.winns.backup

import android.content.Context
import com.caltania.winns.backup.archive.GameArchiveTaskPreparationResult
import com.caltania.winns.backup.archive.GameArchiveTransferService
import com.caltania.winns.backup.save.OssCloudSaveExecutor
import com.caltania.winns.backup.save.OssCloudSaveTransferService
import com.caltania.winns.backup.save.OssSaveOperationPreparationResult
import com.caltania.winns.backup.save.ossSaveAccountScope
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.data.cloudauth.WinnsAccountState
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupOssSaveActionResult
import dev.obnofen.feature.backup.BackupServices
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map

class WinNsBackupServices(
    context: Context,
    dependencies: WinNsBackupDependencies = WinNsBackupDependencies(context),
) : BackupServices {
    private val appContext = context.applicationContext
    /**
     * Construction fails with IllegalArgumentException if any required dependency is null.
     * firstPage alone may be null.
     */
    private val winnsSessions = requireNotNull(dependencies.winnsSessions)
    private val clientConfig = requireNotNull(dependencies.clientConfig)
    private val archiveScopeStore = requireNotNull(dependencies.archiveScopeStore)
    private val ossSaveOperations = requireNotNull(dependencies.ossSaveOperations)
    private val ossSaveTasks = requireNotNull(dependencies.ossSaveTasks)
    private val ossSaveLaunchLocks = requireNotNull(dependencies.ossSaveLaunchLocks)
    private val storedBaiduAuthorizations = requireNotNull(dependencies.storedBaiduAgreements)
    private val archivePreparers = requireNotNull(dependencies.archivePreparers)
    private val archiveScopes = requireNotNull(dependencies.archiveScopes)
    private val baiduArtifacts = requireNotNull(dependencies.baiduArtifacts)
    private val firstPage = dependencies.firstPage

    /**
     * Volatile so a clear on one thread is seen by readers on others.
     */
    @Volatile
    private var lastInspectionCache: Pair<ArchiveScopeBundle, GameArchiveInspectionToken>? = null

    /**
     * Any upstream error yields one SignedOut and then ends this flow; later session events are no
     * longer observed.
     */
    override val account: Flow<WinnsAccountState> =
        winnsSessions.events.map { event ->
            when (event) {
                is WinnsBearerSessionEvent.SignedIn -> signedInState(event.session.user.userId)
                WinnsBearerSessionEvent.SignedOut -> WinnsAccountState.SignedOut
            }
        }.catch { emit(WinnsAccountState.SignedOut) }

    /**
     * flatMapLatest drops the previous binding collection whenever the account state changes;
     * distinctUntilChanged suppresses repeated equal pages.
     */
    override val archivePage: Flow<GameArchivePage> =
        account.flatMapLatest { state ->
            when (state) {
                is WinnsAccountState.SignedIn ->
                    archiveScopeStore.binding.map { binding ->
                        when (val bound = binding as? AccountBoundArchiveBinding.Bound) {
                            // Any binding other than Bound, including Invalidating, shows an empty
                            // page.
                            null -> GameArchivePage.Empty(GameArchiveUnavailableReason.BINDING_UNAVAILABLE)
                            else -> retry {
                                // A missing active bundle throws here and is caught by retry,
                                // ending as BAIDU_AUTHORIZATION_UNAVAILABLE.
                                val bundle = checkNotNull(activeScopeBundle(bound.key))
                                bundle.page()
                            }.getOrElse { failure ->
                                if (failure is GameArchiveExecutionUnavailableException) {
                                    // The four Baidu reasons pass through unchanged. Any other
                                    // execution reason collapses to
                                    // BAIDU_AUTHORIZATION_UNAVAILABLE.
                                    when (failure.reason) {
                                        GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_REQUIRED ->
                                            GameArchivePage.Unavailable(
                                                reason = GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_REQUIRED,
                                            )
                                        GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_FETCH_FAILED ->
                                            GameArchivePage.Unavailable(
                                                reason = GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_FETCH_FAILED,
                                            )
                                        GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_UNAVAILABLE ->
                                            GameArchivePage.Unavailable(
                                                reason = GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_UNAVAILABLE,
                                            )
                                        GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_BUSY ->
                                            GameArchivePage.Unavailable(
                                                reason = GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_BUSY,
                                            )
                                        else -> GameArchivePage.Unavailable(
                                            reason = GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_UNAVAILABLE,
                                        )
                                    }
                                } else {
                                    GameArchivePage.Unavailable(
                                        reason = GameArchiveUnavailableReason.BAIDU_AUTHORIZATION_UNAVAILABLE,
                                    )
                                }
                            }
                        }
                    }
                WinnsAccountState.SignedOut -> flowOf(GameArchivePage.Empty(GameArchiveUnavailableReason.LOGIN_REQUIRED))
            }
        }.distinctUntilChanged()

    /**
     * Reported as signed in only while the client config is Ready. Otherwise null.
     */
    override fun currentAccountState(): WinnsAccountState.SignedIn? =
        (winnsSessions.currentAccountState() as? WinnsAccountState.SignedIn)
            ?.takeIf { state -> clientConfig.current() == WinnsClientRuntimeConfig.Ready }

    private fun clearBaiduArtifacts(): Boolean {
        // Dropped before the provider clear so no later read reuses an inspection token from the
        // cleared artifacts.
        lastInspectionCache = null
        return baiduArtifacts.clearAll()
    }

    /**
     * Order matters: fence first, then stop the transfer service, then cancel. Each OSS step runs
     * only if the one before succeeded. Archive detach and Baidu clearing always run. Returns true
     * only when every step succeeded.
     */
    internal suspend fun clearAccountBoundArtifacts(): Boolean {
        val account = winnsSessions.currentAccountState()
        // With no signed-in account the user scope is unknown, so every known scope is fenced.
        val ossFenced = if (account != null) {
            ossSaveOperations.fence(ossSaveAccountScope(account.userId))
        } else {
            ossSaveOperations.fenceAllKnownScopes()
        }
        val ossFencedAndStopped = ossFenced && OssCloudSaveTransferService.stopAndAwaitForAccountBoundary()
        val cancelled = ossFencedAndStopped && if (account != null) {
            ossSaveOperations.cancelAll(ossSaveAccountScope(account.userId))
        } else {
            ossSaveOperations.cancelAllKnownScopes()
        }
        // A throwing detach counts as false so provider artifacts below are still cleared.
        val archiveDetached = try {
            archiveScopes.detach()
        } catch (_: Throwable) {
            false
        }
        val providerArtifactsCleared = clearBaiduArtifacts()
        return ossFenced && ossFencedAndStopped && cancelled && archiveDetached && providerArtifactsCleared
    }

    override val games: Flow<List<OwnedGameListItem>> = emptyFlow()

    override fun launchCandidates(gameLevelId: String): Flow<List<LocalLaunchCandidate>> = emptyFlow()

    override fun resolveOpaqueLevelId(localExecutablePath: String): Flow<String?> = emptyFlow()

    /**
     * Needs both a bearer token and a Bound binding. A throwing scopeBundle gives null.
     */
    private fun currentScopeBundleForCache(): ArchiveScopeBundle? {
        winnsSessions.currentBearerToken() ?: return null
        val binding = archiveScopeStore.read()
        val bound = binding as? AccountBoundArchiveBinding.Bound ?: return null
        return runCatching { scopeBundle(bound.key) }.getOrNull()
    }

    // Also resolves the previous key while a binding is being invalidated, so pending work can settle.
    private fun scopeBundleForSettlement(): ArchiveScopeBundle? {
        val key = when (val binding = archiveScopeStore.read()) {
            is AccountBoundArchiveBinding.Bound -> binding.key
            is AccountBoundArchiveBinding.Invalidating -> binding.previousKey
            // These states carry no key, so there is nothing to settle.
            AccountBoundArchiveBinding.Unbound, AccountBoundArchiveBinding.Unavailable -> null
        } ?: return null
        return runCatching { scopeBundle(key) }.getOrNull()
    }

    private suspend fun schedule(preparation: GameArchiveTaskPreparationResult): BackupArchiveActionResult =
        when (preparation) {
            is GameArchiveTaskPreparationResult.Rejected -> BackupArchiveActionResult.Rejected(preparation.issue)
            is GameArchiveTaskPreparationResult.Prepared ->
                when {
                    // If enqueue fails, the prepared task is recorded as an IO failure so it does
                    // not stay prepared with no worker. Without a current bundle, nothing is
                    // recorded.
                    GameArchiveTransferService.enqueue(appContext, preparation.taskId) -> BackupArchiveActionResult.Acknowledged
                    else -> {
                        currentScopeBundleForCache()?.coordinator?.recordExecutionFailure(
                            taskId = preparation.taskId,
                            failureCode = TransferFailureCode.IO,
                            backupProviderAvailable = true,
                        )
                        BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
                    }
                }
        }

    private fun scheduleOssSave(
        executor: OssCloudSaveExecutor,
        preparation: OssSaveOperationPreparationResult,
    ): BackupOssSaveActionResult =
        when (preparation) {
            is OssSaveOperationPreparationResult.Rejected -> BackupOssSaveActionResult.Rejected(preparation.issue)
            is OssSaveOperationPreparationResult.Prepared ->
                if (OssCloudSaveTransferService.enqueue(appContext, preparation.operationId)) {
                    BackupOssSaveActionResult.Acknowledged
                } else {
                    // The operation was prepared but never queued, so it is cancelled here and not
                    // left pending.
                    executor.cancelPreparedOperation(preparation.operationId)
                    BackupOssSaveActionResult.Rejected(BackupIssue.ACTION_REJECTED)
                }
        }

    /**
     * Catches every throwable from block as a failure, but ensureActive first rethrows if this
     * coroutine was cancelled, so cancellation is never reported as a failed page.
     */
    private suspend inline fun <T> retry(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (failure: Throwable) {
            currentCoroutineContext().ensureActive()
            Result.failure(failure)
        }
}
