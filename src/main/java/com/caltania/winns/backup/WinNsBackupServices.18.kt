/*
 * Implements BackupServices by turning the session event stream into account state and deriving
 * the archive page from it. Account state maps session events to signed-in or signed-out, falling
 * back to SignedOut if the event stream throws. While signed in, the archive page follows the
 * archive scope binding and builds a page from the active scope bundle, turning failures into
 * Unavailable pages with a reason. While signed out, it shows a login-required page. The games,
 * launch-candidate and level-id flows emit nothing.
 */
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

/**
 * Every dependency except firstPage goes through requireNotNull, so a null one makes construction
 * throw IllegalArgumentException.
 */
class WinNsBackupServices(
    context: Context,
    dependencies: WinNsBackupDependencies = WinNsBackupDependencies(context),
) : BackupServices {
    /**
     * Keeps the application context, which lives as long as the process rather than as long as
     * whatever context was passed in.
     */
    private val appContext = context.applicationContext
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

    @Volatile
    private var lastInspectionCache: Pair<ArchiveScopeBundle, GameArchiveInspectionToken>? = null

    /**
     * catch only handles exceptions from upstream. After it emits SignedOut the flow completes, so
     * no later session events are seen by collectors.
     */
    override val account: Flow<WinnsAccountState> =
        winnsSessions.events.map { event ->
            when (event) {
                is WinnsBearerSessionEvent.SignedIn -> signedInState(event.session.user.userId)
                WinnsBearerSessionEvent.SignedOut -> WinnsAccountState.SignedOut
            }
        }.catch { emit(WinnsAccountState.SignedOut) }

    /**
     * flatMapLatest cancels the current binding collection whenever account state changes.
     * distinctUntilChanged drops consecutive equal pages, so repeated SignedOut states produce one
     * LOGIN_REQUIRED page.
     */
    override val archivePage: Flow<GameArchivePage> =
        account.flatMapLatest { state ->
            when (state) {
                is WinnsAccountState.SignedIn ->
                    archiveScopeStore.binding.map { binding ->
                        when (val bound = binding as? AccountBoundArchiveBinding.Bound) {
                            // Any binding that is not Bound, including null, gives an empty page
                            // instead of reading a scope bundle.
                            null -> GameArchivePage.Empty(GameArchiveUnavailableReason.BINDING_UNAVAILABLE)
                            else -> retry {
                                // A missing bundle makes checkNotNull throw IllegalStateException.
                                // retry catches it, and it then reaches the non-unavailable branch
                                // below, so the page reports BAIDU_AUTHORIZATION_UNAVAILABLE.
                                val bundle = checkNotNull(activeScopeBundle(bound.key))
                                bundle.page()
                            }.getOrElse { failure ->
                                if (failure is GameArchiveExecutionUnavailableException) {
                                    // The four authorization reasons pass through unchanged. Any
                                    // other reason, such as BINDING_UNAVAILABLE carried by the
                                    // exception, collapses to BAIDU_AUTHORIZATION_UNAVAILABLE.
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
                // Signing out emits a single page and leaves the binding flow uncollected until
                // the next signed-in state.
                WinnsAccountState.SignedOut -> flowOf(GameArchivePage.Empty(GameArchiveUnavailableReason.LOGIN_REQUIRED))
            }
        }.distinctUntilChanged()

    /**
     * Returns the signed-in state only while the client config is Ready. A signed-in session with
     * any other config gives null.
     */
    override fun currentAccountState(): WinnsAccountState.SignedIn? =
        (winnsSessions.currentAccountState() as? WinnsAccountState.SignedIn)
            ?.takeIf { state -> clientConfig.current() == WinnsClientRuntimeConfig.Ready }

    /**
     * emptyFlow completes at once without emitting, so collectors see no games and no error.
     */
    override val games: Flow<List<OwnedGameListItem>> = emptyFlow()

    override fun launchCandidates(gameLevelId: String): Flow<List<LocalLaunchCandidate>> = emptyFlow()

    override fun resolveOpaqueLevelId(localExecutablePath: String): Flow<String?> = emptyFlow()

    /**
     * Runs block exactly once, with no repetition, and wraps its value or exception in a Result so
     * callers can choose a fallback page with getOrElse.
     */
    private suspend inline fun <T> retry(block: () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (failure: Throwable) {
            // If the coroutine was cancelled, ensureActive rethrows its CancellationException.
            // This keeps cancellation from flatMapLatest from being swallowed into a failure
            // Result and turned into an Unavailable page.
            currentCoroutineContext().ensureActive()
            Result.failure(failure)
        }
}
