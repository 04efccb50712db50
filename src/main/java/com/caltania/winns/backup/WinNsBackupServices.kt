/*
 * Implements the backup feature's services on Android by wiring lazily built account stores, a
 * broker client, a Baidu drive client, account-bound archive scopes and an OSS save executor, then
 * routing each UI request through them. Cloud archive mutations and archive listings run under the
 * mutex shared through BaiduCloudMutationGate. Most cloud actions first turn a membership check
 * and a cached, mutex-guarded Baidu access inspection into either a BackupIssue or a connected
 * provider, scope and scope bundle. Prepared tasks are handed to GameArchiveTransferService, and
 * the top-level helpers translate broker, account, provider and issue codes into UI types.
 */
package com.caltania.winns.backup

import android.content.Context
import android.util.Log
import com.caltania.BuildConfig
import com.caltania.container.ContainerManager
import com.caltania.winns.backup.archive.BaiduCloudMutationGate
import com.caltania.winns.backup.archive.CaltaniaArchiveTargetResolver
import com.caltania.winns.backup.archive.GameArchiveLocalRelease
import com.caltania.winns.backup.archive.GameArchiveMoveInspection
import com.caltania.winns.backup.archive.GameArchiveOperationDescriptor
import com.caltania.winns.backup.archive.GameArchiveRestoreDestinationOptionsResult
import com.caltania.winns.backup.archive.GameArchiveTaskControlResult
import com.caltania.winns.backup.archive.GameArchiveTaskController
import com.caltania.winns.backup.archive.GameArchiveTaskExecutionResult
import com.caltania.winns.backup.archive.GameArchiveTaskPreparationResult
import com.caltania.winns.backup.archive.GameArchiveTransferService
import com.caltania.winns.backup.archive.WinNsBaiduGameArchiveCoordinator
import com.caltania.winns.backup.archive.WinNsBaiduUserFileCoordinator
import com.caltania.winns.backup.archive.hasBaiduUserFileDeletionConflict
import com.caltania.winns.backup.archive.readCloudRecordForRemoval
import com.caltania.winns.backup.archive.serviceOrigin
import com.caltania.winns.backup.save.AppPrivateSavePlanPolicy
import com.caltania.winns.backup.save.OssCloudSaveAppBridge
import com.caltania.winns.backup.save.OssCloudSaveExecutor
import com.caltania.winns.backup.save.OssCloudSaveTransferService
import com.caltania.winns.backup.save.OssSaveOperationExecutionResult
import com.caltania.winns.backup.save.OssSaveOperationId
import com.caltania.winns.backup.save.OssSaveOperationPreparationResult
import com.caltania.winns.backup.save.OssSaveOperationStore
import com.caltania.winns.backup.save.OssSaveProfileInspector
import com.caltania.winns.backup.save.mapOssSaveConnectionState
import com.caltania.winns.backup.save.ossSaveAccountScope
import com.caltania.winns.membership.AndroidMembershipPort
import com.caltania.winns.membership.MembershipArchiveProvider
import com.caltania.winns.runtime.CaltaniaShortcutCanonicalGameIdentityPort
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.toGameId
import com.caltania.winns.save.CaltaniaSaveLocationResolver
import com.caltania.winns.storage.ManagedCacheStore
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.ArchiveProviderCapability
import dev.obnofen.core.backup.provider.ArchiveProviderId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.provider.GameArchiveNamespace
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderAccountState
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.provider.RemoteArchiveObjectIdentity
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.CancelDisposition
import dev.obnofen.core.backup.task.TransferCheckpoint
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferFailureCode
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.domain.CloudMembershipGate
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.model.GameId
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.backup.FileGameArtworkStore
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduApplicationPolicy
import dev.obnofen.data.baidu.BaiduDriveClient
import dev.obnofen.data.baidu.BaiduFailureCode
import dev.obnofen.data.baidu.BaiduGameArchiveProvider
import dev.obnofen.data.baidu.BaiduProviderException
import dev.obnofen.data.baidu.BaiduRedirectObservationSink
import dev.obnofen.data.baidu.HttpUrlConnectionBaiduTransport
import dev.obnofen.data.cloudauth.AndroidBaiduOAuthSessionJournal
import dev.obnofen.data.cloudauth.AndroidBaiduTokenStore
import dev.obnofen.data.cloudauth.AndroidWinnsBearerSessionStore
import dev.obnofen.data.cloudauth.AndroidWinnsDeviceIdStore
import dev.obnofen.data.cloudauth.BaiduAccessTokenLeaseManager
import dev.obnofen.data.cloudauth.BaiduAuthorizationCancelResult
import dev.obnofen.data.cloudauth.BaiduAuthorizationResumeResult
import dev.obnofen.data.cloudauth.BaiduAuthorizationStartResult
import dev.obnofen.data.cloudauth.BaiduBrokerClient
import dev.obnofen.data.cloudauth.BaiduBrokerFailure
import dev.obnofen.data.cloudauth.BaiduBrokerFailureCode
import dev.obnofen.data.cloudauth.BaiduBrokerResult
import dev.obnofen.data.cloudauth.BaiduBrokerStatus
import dev.obnofen.data.cloudauth.BaiduOAuthCoordinator
import dev.obnofen.data.cloudauth.WinnsAccountFailure
import dev.obnofen.data.cloudauth.WinnsAccountFailureCode
import dev.obnofen.data.cloudauth.WinnsAccountResult
import dev.obnofen.data.cloudauth.WinnsAccountSessionClient
import dev.obnofen.data.cloudauth.WinnsAccountState
import dev.obnofen.data.cloudauth.WinnsLogoutResult
import dev.obnofen.data.cloudauth.WinnsPassword
import dev.obnofen.feature.backup.ApplicationApproval
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.BackupAccountActionResult
import dev.obnofen.feature.backup.BackupAccountState
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.backup.BackupCapabilities
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupOssSaveActionResult
import dev.obnofen.feature.backup.BackupQuota
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.BackupTaskAction
import dev.obnofen.feature.backup.BackupTaskControlResult
import dev.obnofen.feature.backup.BaiduConnectRequirement
import dev.obnofen.feature.backup.BaiduConnectResult
import dev.obnofen.feature.backup.BaiduConnectionState
import dev.obnofen.feature.backup.CommunityContainerOptionUi
import dev.obnofen.feature.backup.ExternalAuthorizationRequest
import dev.obnofen.feature.backup.GameArchiveMovePreview
import dev.obnofen.feature.backup.GameArchiveRestoreDestinationUi
import dev.obnofen.feature.backup.GameArchiveRestoreDestinationsReadResult
import dev.obnofen.feature.backup.LocalGameArchiveCandidatesReadResult
import dev.obnofen.feature.backup.OssSaveCandidatesReadResult
import dev.obnofen.feature.backup.WinnsAccountStatus
import dev.obnofen.feature.backup.WinnsAccountUiState
import dev.obnofen.feature.backup.WinnsLoginRequest
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The constructor's context is used only to take its application context. Every collaborator below
 * is a lazy, so no storage, broker or network object is built until a method first needs it. The
 * broker-dependent lazies are null when loadCloudBrokerConfig finds no configuration, and the
 * public methods turn that null into a rejection or an idle result.
 */
class WinNsBackupServices(
    context: Context,
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
) : BackupServices {
    /**
     * The application context outlives any Activity, so the lazies built from it can be kept for
     * the life of this object.
     */
    private val appContext = context.applicationContext
    val membership by lazy { AndroidMembershipPort(appContext) }
    /**
     * requireCloud(true) on this gate either returns or throws a MembershipException whose code
     * membershipIssue maps to a BackupIssue; the paid lease manager and the entitlement guard both
     * go through it.
     */
    internal val cloudMembership by lazy { CloudMembershipGate(membership) }
    /**
     * Scope bindings live under noBackupFilesDir, which Android excludes from automatic backup, so
     * a binding is not copied to another device along with app data.
     */
    internal val archiveScopeStore by lazy { AccountBoundArchiveScopeStore(appContext.noBackupFilesDir.toPath()) }
    internal val winnsSessions by lazy { AndroidWinnsBearerSessionStore(appContext) }
    private val winnsDevices by lazy { AndroidWinnsDeviceIdStore(appContext) }
    private val baiduTokens by lazy { AndroidBaiduTokenStore(appContext) }
    private val baiduJournal by lazy { AndroidBaiduOAuthSessionJournal(appContext) }
    /**
     * Groups the token clear, the current Baidu account reader and the pending OAuth journal, so
     * doInspectBaiduArchiveAccess and clearBaiduArtifacts can clear them through one object.
     */
    private val baiduLocalAuthorizationArtifacts by lazy {
        BaiduLocalAuthorizationArtifacts(
            clearAccessToken = BaiduTokenClear(baiduTokens),
            currentAccountOpaqueId = BaiduAccountIdReader(baiduTokens),
            pendingJournal = baiduJournal,
        )
    }
    /**
     * A null config makes brokerClient, baiduOAuth, both lease managers and winnsAccounts null as
     * well, because each is built inside a let on it.
     */
    private val brokerConfig by lazy { loadCloudBrokerConfig(appContext) }
    /**
     * Broker diagnostics are logged only in debug builds; every request uses the session from
     * winnsSessions as its credential source.
     */
    private val brokerClient by lazy {
        brokerConfig?.let {
            BaiduBrokerClient(
                brokerBaseUrl = it.baseUrl,
                sessionSource = winnsSessions,
                pinnedDownloadHosts = setOf("openapi.baidu.com"),
                diagnosticsEnabled = BuildConfig.DEBUG,
                diagnostics = { event -> Log.i("WinNsBaiduBrokerTiming", "$event") },
            )
        }
    }
    private val baiduOAuth by lazy { brokerClient?.let { BaiduOAuthCoordinator(it, baiduTokens, baiduJournal) } }
    /**
     * Plain lease manager used by inspection, user-file delete, archive record delete and the
     * download benchmark; it shares baiduTokens with the paid manager below.
     */
    private val baiduAccessTokenLeases by lazy { brokerClient?.let { BaiduAccessTokenLeaseManager(it, baiduTokens) } }
    /**
     * Same token store, but its refresher runs the cloud membership check, so a refresh through
     * this manager throws MembershipException when membership is missing; only
     * baiduUserFileCoordinator receives it.
     */
    private val paidBaiduAccessTokenLeases by lazy {
        brokerClient?.let {
            BaiduAccessTokenLeaseManager(it, baiduTokens, refresher = { cloudMembership.requireCloud(true) })
        }
    }
    /**
     * Its refresher drops lastInspectionCache, so the next inspectBaiduArchiveAccess call runs a
     * fresh inspection instead of reusing a result from before the account change.
     */
    internal val winnsAccounts by lazy {
        brokerConfig?.let {
            WinnsAccountSessionClient(
                brokerBaseUrl = it.baseUrl,
                sessions = winnsSessions,
                devices = winnsDevices,
                accountArtifacts = AccountBoundArtifactsCleaner(this),
                refresher = { lastInspectionCache = null },
                diagnosticsEnabled = BuildConfig.DEBUG,
            )
        }
    }
    /**
     * Owns activate, detach and fence of the account-bound archive scope; the quiescer is tied to
     * GameArchiveTransferService so running transfers can be brought to rest when a scope changes.
     */
    private val archiveScopes by lazy {
        AccountBoundArchiveLifecycle(
            store = archiveScopeStore,
            repositoryFor = ArchiveScopeRepositoryLookup(this),
            quiescer = ArchiveScopeQuiescer(GameArchiveTransferService),
        )
    }
    /**
     * Repositories outside any account scope; tasks falls back to them and localTaskController
     * operates on tasks.
     */
    private val localBackupRepositories by lazy {
        FileBackupRepositories(appContext.noBackupFilesDir.toPath().resolve("local_backup/repository"))
    }
    /**
     * Task reads and writes for the UI go through this repository, which is given the scope store,
     * a per-scope lookup, a session check that is true only while a bearer token exists, and
     * localBackupRepositories as fallback.
     */
    val tasks: TransferTaskRepository by lazy {
        CurrentAccountTransferTaskRepository(
            store = archiveScopeStore,
            repositoryFor = TaskRepositoryLookup(this),
            hasValidAccountSession = { winnsSessions.currentBearerToken() != null },
            fallbackRepository = localBackupRepositories,
        )
    }
    /**
     * Used by controlTask only when no bound scope bundle can be resolved.
     */
    private val localTaskController by lazy { GameArchiveTaskController(tasks) }
    private val ossSaveBridge by lazy { OssCloudSaveAppBridge.fromAppConfiguration(appContext) }
    private val ossSaveOperations by lazy { OssSaveOperationStore(appContext) }
    private val ossSavePathPolicy by lazy { AppPrivateSavePlanPolicy(appContext) }
    private val ossSaveInstallationRoots by lazy { CaltaniaArchiveTargetResolver(appContext) }
    /**
     * Resolves per-game save profiles from catalog and runtime; only plans accepted by the
     * app-private path policy count as supported, and install roots come from the archive target
     * resolver.
     */
    internal val ossSaveProfiles by lazy {
        OssSaveProfileInspector(
            catalog = catalog,
            runtime = runtime,
            resolver = CaltaniaSaveLocationResolver(appContext),
            identities = CaltaniaShortcutCanonicalGameIdentityPort(appContext),
            plansSupportedByExecutor = SaveProfileSupportCheck(ossSavePathPolicy),
            installationRootForTarget = { target -> ossSaveInstallationRoots.resolveSaveInstallationRoot(target.id) },
        )
    }
    /**
     * Null when the OSS bridge has no app configuration; the OSS request methods then reject with
     * OSS_ACTION_UNAVAILABLE and pendingOssSaveOperationIds returns an empty list.
     */
    private val ossSaveExecutor by lazy {
        ossSaveBridge?.let {
            OssCloudSaveExecutor(appContext, ossSaveProfiles, it, winnsSessions, ossSaveOperations)
        }
    }
    /**
     * The drive client is confined to one application directory, and deletes are allowed only
     * after a path precheck. Transport timing is logged for every request, in any build type.
     */
    private val baiduDriveClient by lazy {
        BaiduDriveClient(
            // Baidu calls stay disabled unless the app key is present and a broker is configured.
            policy = BaiduApplicationPolicy(
                applicationDirectory = "/apps/WinNS",
                applicationApproved = "YOUR_BAIDU_APP_KEY".isNotBlank(),
                brokerConfigured = brokerConfig != null,
                allowPrecheckedPathDelete = true,
            ),
            transport = HttpUrlConnectionBaiduTransport(diagnosticsEnabled = true, serviceOrigin = serviceOrigin(appContext)) { event ->
                Log.i(
                    "WinNsBaiduHttpTiming",
                    "operation=${event.operation} durationMs=${event.elapsedMillis} " +
                        "status=${event.httpStatus} failure=${event.failureType} headersMs=${event.headersMillis}",
                )
            },
            tokens = baiduTokens,
        )
    }
    /**
     * Built with the paid lease manager, so user-file listing that refreshes a token also needs
     * valid cloud membership.
     */
    internal val baiduUserFileCoordinator by lazy {
        WinNsBaiduUserFileCoordinator(appContext, baiduDriveClient, paidBaiduAccessTokenLeases, catalog)
    }
    /**
     * Serializes inspections so that concurrent callers wait for one run and can reuse its cached
     * result.
     */
    private val inspectionMutex = Mutex()
    /**
     * Pair of the time the cached inspection entered the lock and its result. Volatile so writes
     * from the winnsAccounts refresher and clearBaiduArtifacts, which run outside the mutex, are
     * seen by the next inspection.
     */
    @Volatile private var lastInspectionCache: Pair<Long, BaiduArchiveAccessInspection>? = null
    /**
     * Completion time of the last inspection run; a caller whose request time is before it may
     * reuse that result however old it is.
     */
    @Volatile private var lastInspectionCompletedAt: Long = 0L
    /**
     * Maps a "gameId/backupId" listing key to the scope of the first listing that showed it;
     * requestGameArchiveDelete refuses any key not present here.
     */
    private val listedArchiveScopes = ConcurrentHashMap<String, AccountBoundArchiveScopeKey>()
    /**
     * Keys seen under two different scopes; deletes of these are rejected as an account mismatch
     * because the owner cannot be told apart.
     */
    private val ambiguousArchiveListings = ConcurrentHashMap.newKeySet<String>()
    /**
     * A plain LinkedHashMap is not thread-safe, so scopeBundle reads and writes it only inside
     * synchronized(scopeBundles).
     */
    private val scopeBundles = LinkedHashMap<AccountBoundArchiveScopeKey, ArchiveScopeBundle>()

    // Maps a failed cloud membership check to the issue shown to the user; null when cloud use is allowed.
    internal suspend fun membershipIssue(): BackupIssue? {
        // Example: a MembershipException with code "ACCOUNT_CHANGED" yields WINNS_LOGIN_REQUIRED,
        // and an unknown code or any other exception yields MEMBERSHIP_UNAVAILABLE.
        try {
            cloudMembership.requireCloud(true)
            return null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: MembershipException) {
            return when (failure.code) {
                "AUTH_REQUIRED", "ACCOUNT_CHANGED" -> BackupIssue.WINNS_LOGIN_REQUIRED
                "MEMBERSHIP_REQUIRED" -> BackupIssue.MEMBERSHIP_REQUIRED
                else -> BackupIssue.MEMBERSHIP_UNAVAILABLE
            }
        } catch (e: Exception) {
            return BackupIssue.MEMBERSHIP_UNAVAILABLE
        }
    }


    /**
     * The Locked helper assumes the cloud mutation mutex is held; kotlinx Mutex is not reentrant,
     * so a Locked helper must never call one of these locking wrappers.
     */
    override suspend fun enqueueBaiduUserFileTask(
        file: BaiduUserFileItem,
        targetContainerId: Int?,
        customGameId: String?,
        customGameTitle: String?,
    ): TransferTaskId = cloudMutationMutex.withLock {
        enqueueBaiduUserFileTaskLocked(file, targetContainerId, customGameId, customGameTitle)
    }

    internal suspend fun prepareGameArchiveRestoreTask(
        gameId: GameId,
        backupId: BackupId,
        destinationSelectionId: String,
    ): GameArchiveTaskPreparationResult = cloudMutationMutex.withLock {
        prepareGameArchiveRestoreTaskLocked(gameId, backupId, destinationSelectionId)
    }

    internal suspend fun prepareGameArchiveUploadTask(gameId: GameId): GameArchiveTaskPreparationResult =
        cloudMutationMutex.withLock {
            prepareGameArchiveUploadTaskLocked(gameId)
        }

    /**
     * Listings take the same lock as deletes and moves, so listedArchiveScopes is never updated in
     * the middle of a removal.
     */
    override suspend fun readCachedGameArchives(): ArchiveLibraryReadResult = cloudMutationMutex.withLock {
        readCachedGameArchivesLocked()
    }

    override suspend fun readGameArchives(): ArchiveLibraryReadResult = cloudMutationMutex.withLock {
        readGameArchivesLocked()
    }

    // Moves are serialized with all other Baidu cloud mutations.
    suspend fun requestGameArchiveMove(gameId: GameId): BackupArchiveActionResult =
        cloudMutationMutex.withLock {
            requestGameArchiveMoveLocked(gameId)
        }

    /**
     * The cast throws if the provider is null or is not a streaming port. The membership wrapper
     * means each call through it depends on cloudMembership as well.
     */
    private fun paidProvider(provider: GameArchiveProviderPort?): GameArchiveProviderPort =
        MembershipArchiveProvider(provider as StreamingGameArchiveProviderPort, cloudMembership)

    /**
     * Resolved through the shared gate on every access, so this lock also excludes any other
     * holder of BaiduCloudMutationGate.mutex.
     */
    private val cloudMutationMutex: Mutex
        get() = BaiduCloudMutationGate.mutex

    /**
     * Not taken under the cloud mutation lock; listing user files relies on the coordinator's own
     * checks.
     */
    override suspend fun readBaiduUserFiles(directory: String) =
        baiduUserFileCoordinator.listUserFiles(directory)

    /**
     * The first option, with container id -1, stands for creating a matching container
     * automatically and is the only one marked recommended; each existing container follows in the
     * order getContainers returns.
     */
    override suspend fun readAvailableContainers(): List<CommunityContainerOptionUi> = withContext(Dispatchers.IO) {
        val options = mutableListOf(CommunityContainerOptionUi(
            containerId = -1,
            name = "✨ 自动创建并匹配专属社区容器",
            description = "基于云端配置库推荐的最佳 Wine、Box64 与 Direct3D 方案独立运行",
            isRecommended = true
        ))
        
        val manager = ContainerManager(appContext)
        for (container in manager.getContainers()) {
            // A null or blank Wine version shows as "Wine", and a null or blank DX wrapper shows
            // the default label.
            val wineName = container.getWineVersion()?.takeIf { it.isNotBlank() } ?: "Wine"
            val gpuName = container.getDXWrapper()?.takeIf { it.isNotBlank() } ?: "默认"
            options.add(CommunityContainerOptionUi(
                containerId = container.id,
                name = "🖥️ ${container.name}",
                description = "Wine: $wineName · DX: $gpuName",
                isRecommended = false
            ))
        }
        options
    }


    /**
     * Requires the JSON descriptor written by enqueueBaiduUserFileTaskLocked; a missing file fails
     * before any task state changes.
     */
    override suspend fun installDownloadedTask(
        taskId: TransferTaskId,
        targetContainerId: Int?,
    ):Result<String> = withContext(Dispatchers.IO) {
        val tasksDir = File(appContext.filesDir, "baidu_user_tasks")
        val descFile = File(tasksDir, "${taskId.value}.json")
        if (!descFile.exists()) {
            return@withContext Result.failure(
                IllegalStateException("任务描述文件不存在或已清理"),
            )
        }

        // The container choice and the install flag are written to the descriptor before the state
        // change, so the runner can read them once the task is committing. They stay in the file
        // even if the state update below fails.
        val json = JSONObject(descFile.readText())
        if (targetContainerId != null) {
            json.put("targetContainerId", targetContainerId)
        }
        json.put("installRequested", true)
        descFile.writeText(json.toString())

        // Move the task to COMMITTING, retrying on revision conflicts up to 5 times.
        var attempt = 0
        var committed = false
        // At most five tries. A revision conflict or a missing record uses up one try; any other
        // write result ends the loop, and the task counts as committed only if it was stored.
        // Example: conflict, conflict, Stored succeeds on the third try.
        while (attempt < 5) {
            val read = tasks.read(taskId)
            if (read is RepositoryRead.Found) {
                val current = read.value
                // The revision goes up by one, and the update time never moves backwards even if
                // the device clock is behind the stored value.
                val task = current.copy(
                    state = TransferTaskState.Active(TransferStage.COMMITTING),
                    revision = current.revision + 1L,
                    updatedAtEpochMillis = maxOf(System.currentTimeMillis(), current.updatedAtEpochMillis),
                )
                // The write succeeds only if the stored revision still equals the one just read,
                // so a concurrent writer produces a Conflict rather than being overwritten.
                val persisted = tasks.store(task, RecordExpectation.Revision(current.revision))
                if (persisted !is RepositoryWrite.Conflict) {
                    committed = persisted is RepositoryWrite.Stored
                    break
                }
            }
            attempt++
        }
        if (!committed) {
            return@withContext Result.failure(
                IllegalStateException("任务状态更新失败，请重试"),
            )
        }

        // The enqueue result is not checked; "STARTED" is returned once the commit is stored.
        GameArchiveTransferService.enqueue(appContext, taskId)
        Result.success("STARTED")
    }

    /**
     * Searches the first catalog page of 30 entries with a trimmed query; any failure gives an
     * empty list instead of an error.
     */
    override suspend fun searchCatalogGames(query: String) = withContext(Dispatchers.IO) {
        runCatching {
            catalog.getCatalogPage(
                page = 1,
                pageSize = 30,
                query = query.trim(),
            ).entries
        }.getOrDefault(emptyList())
    }


    // Queues a Baidu user file for restore: writes a JSON descriptor next to the task and stores a queued task record.
    private suspend fun enqueueBaiduUserFileTaskLocked(
        file: BaiduUserFileItem,
        targetContainerId: Int?,
        customGameId: String?,
        customGameTitle: String?
    ): TransferTaskId = withContext(Dispatchers.IO) {
        // The membership check runs inside the cloud mutation lock; error() throws an
        // IllegalStateException carrying the user-facing message that matches the issue, so
        // callers receive an exception rather than a result.
        val membershipIssue = membershipIssue()
        if (membershipIssue != null) {
            val msg = when (membershipIssue) {
                BackupIssue.MEMBERSHIP_REQUIRED -> "云盘与备份需要有效会员，请前往会员中心"
                BackupIssue.WINNS_LOGIN_REQUIRED -> "请先登录 winNS"
                else -> "暂时无法确认会员权益，请联网后重试；已有进度保留"
            }
            error(msg)
        }
        // Example id: "baidu-user-123456-4821", from the current millis and a random four-digit
        // suffix; the same value names the descriptor file and the task.
        val taskId = "baidu-user-${System.currentTimeMillis()}-${(1000..9999).random()}"

        // Id choice, in order: a non-blank custom id, a catalog match on the deduced title, then
        // on the file name, then on the relative path, and finally a slug of the deduced title.
        val gameId = if (!customGameId.isNullOrBlank()) {
            customGameId
        } else {
            val parsedTitle = file.getDeducedGameTitle()
            // Only the first 200 catalog entries are searched. A failed page read leaves the list
            // empty, so matching falls through to the slug.
            val firstPage = runCatching { catalog.getCatalogPage(1, 200) }
            val catalogEntries = firstPage.getOrNull()?.entries ?: emptyList()
            
            val matchedCatalog = HandheldGameFolderScanner.matchCatalogEntry(parsedTitle, catalogEntries)
                ?: HandheldGameFolderScanner.matchCatalogEntry(file.fileName, catalogEntries)
                ?: HandheldGameFolderScanner.matchCatalogEntry(file.relativePath, catalogEntries)

            if (matchedCatalog != null) {
                matchedCatalog.gameId
            } else {
                // "Foo: Bar II" becomes "foo.bar.ii"; a title with no ASCII letters or digits
                // slugs to empty and falls back to "winns.game.local.game". The slug is capped so
                // the id stays within GameId's 64 characters.
                val slug = parsedTitle.lowercase().replace(Regex("[^a-z0-9]+"), ".").trim('.').take(47).trimEnd('.')
                if (slug.isNotBlank()) "winns.game.local.$slug" else "winns.game.local.game"
            }
        }

        val dir = File(appContext.filesDir, "baidu_user_tasks")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val descFile = File(dir, "$taskId.json")
        
        // The gameId written here is the resolved one, and installDownloadedTask later rewrites
        // this same file to add the container choice and install flag.
        val json = JSONObject().apply {
            put("fileId", file.fileId)
            put("relativePath", file.relativePath)
            put("fileName", file.fileName)
            put("sizeBytes", file.sizeBytes)
            put("isDirectory", file.isDirectory)
            put("serverModified", file.serverModifiedEpochMillis)
            targetContainerId?.let { put("targetContainerId", it) }
            if (!customGameId.isNullOrBlank()) put("customGameId", customGameId)
            if (!customGameTitle.isNullOrBlank()) put("customGameTitle", customGameTitle)
            put("gameId", gameId)
        }
        descFile.writeText(json.toString())

        val now = System.currentTimeMillis()
        // A restore task is queued with request id "restore-<taskId>" and empty-content digests.
        // Its checkpoint total is the file size, with any non-positive size such as a directory's
        // recorded as 0.
        val task = TransferTask.queued(
            TransferTaskId(taskId),
            TransferTaskKind.GAME_ARCHIVE_RESTORE,
            GameId(gameId),
            "restore-$taskId",
            Sha256Digest.EMPTY_CONTENT,
            Sha256Digest.EMPTY_CONTENT,
            now,
        ).copy(
            checkpoint = TransferCheckpoint(
                0L,
                0L,
                if (file.sizeBytes > 0) file.sizeBytes else 0L
            ),
        )
        // Absent expectation means a record with the same id is never overwritten; any result
        // other than Stored throws, after the descriptor has already been written.
        if (tasks.store(task, RecordExpectation.Absent) !is RepositoryWrite.Stored) {
            error("任务保存失败，请重试")
        }
        // The enqueue result is not checked here; the id is returned once the record is stored.
        GameArchiveTransferService.enqueue(appContext, TransferTaskId(taskId))
        TransferTaskId(taskId)
    }

    /**
     * Builds a bundle at most once per scope key and reuses it afterwards. If openScopeRoot
     * returns null, error() throws before anything is cached, so a later call tries again.
     * currentScopeBundleForCache and scopeBundleForSettlement catch that throw;
     * doInspectBaiduArchiveAccess does not.
     */
    internal fun scopeBundle(scope: AccountBoundArchiveScopeKey): ArchiveScopeBundle =
        synchronized(scopeBundles) {
            scopeBundles.getOrPut(scope) {
                val root = archiveScopeStore.openScopeRoot(scope)
                    ?: error("Account-bound archive scope storage is unavailable")
                // Task and backup records live under "repository" and artwork under "artwork",
                // both inside the scope root, so each account scope has its own files.
                val repositories = FileBackupRepositories(root.resolve("repository"))
                val artworkStore = FileGameArtworkStore(root.resolve("artwork"))
                val coordinator = WinNsBaiduGameArchiveCoordinator(
                    appContext,
                    catalog,
                    runtime,
                    repositories,
                    artworkStore,
                    repositories,
                    root,
                )
                val localRelease = GameArchiveLocalRelease.forApplication(
                    root,
                    appContext,
                    catalog,
                    runtime,
                )
                ArchiveScopeBundle(
                    repositories,
                    coordinator,
                    GameArchiveTaskController(repositories),
                    localRelease,
                )
            }
        }


    /**
     * 并行读取 WinNS 账号、百度访问与云存档配置状态，汇总为备份能力。
     */
    override suspend fun readCapabilities() = coroutineScope {
        val appKeyPresent = "YOUR_BAIDU_PAN_APP_KEY".isNotBlank()
        // The local account state is read once, before the three reads start in parallel.
        val localAccount = winnsSessions.currentAccountState()
        val winnsDeferred = async { readAccountUiState(localAccount) }
        val baiduDeferred =
            async { inspectBaiduArchiveAccess(appKeyPresent, allowScopeActivation = false) }
        val saveProfilesDeferred = async { inspectOssSaveProfiles() }
        val winns = winnsDeferred.await()
        val baidu = baiduDeferred.await()
        val saveProfiles = saveProfilesDeferred.await()
        // When not signed in, the OSS state is mapped with a null service result, so the bridge's
        // network inspection is skipped.
        if (winns.status != WinnsAccountStatus.SIGNED_IN) {
            return@coroutineScope initialBackupCapabilities(appKeyPresent).copy(
                winns,
                baidu.connectionState,
                mapOssSaveConnectionState(
                    winns.status,
                    null,
                    saveProfiles,
                    ossSaveExecutor != null
                ),
                true
            )
        }
        // A null bridge gives a null inspection result, which mapOssSaveConnectionState receives
        // the same way as in the signed-out case.
        val ossSaveResult = ossSaveBridge?.inspectService()
        initialBackupCapabilities(appKeyPresent).copy(
            winns,
            baidu.connectionState,
            mapOssSaveConnectionState(
                winns.status,
                ossSaveResult,
                saveProfiles,
                ossSaveExecutor != null
            ),
            true
        )
    }

    fun currentAccountState(): WinnsAccountState.SignedIn? = winnsSessions.currentAccountState()

    /**
     * Null means either no broker is configured or the capability call failed; only a successful
     * call yields true or false.
     */
    suspend fun baiduConnectionForDiscovery(): Boolean? =
        when (val discoveryResult = brokerClient?.inspectCapability()) {
            is BaiduBrokerResult.Success -> discoveryResult.value.connected
            else -> null
        }

    private suspend fun readGameArchivesLocked(): ArchiveLibraryReadResult {
        // The access-inspection time is logged in the finally block, so it is recorded even when
        // the inspection throws.
        val inspectionStartedNanos = System.nanoTime()
        val appKeyPresent = "YOUR_BAIDU_PAN_APP_KEY".isNotBlank()
        val inspection = try {
            inspectBaiduArchiveAccess(appKeyPresent)
        } finally {
            Log.i(
                "WinNsArchiveTransfer",
                "catalog stage=access_inspection durationMs=${(System.nanoTime() - inspectionStartedNanos) / 1000000}"
            )
        }
        // 无百度连接时退回本地缓存的档案列表
        val connection = inspection.connection
            ?: return readCachedGameArchivesLocked()
        // The cloud library is read through the connected bundle's coordinator, so it lands in
        // that account scope's repositories.
        val result = connection.bundle.coordinator.readCloudLibrary(
            connection.provider,
            connection.scope
        )
        // Listings are remembered only while a signed-in user id exists, because the listing key's
        // scope includes that user id.
        val signedIn = winnsSessions.currentAccountState()
        val userId = signedIn?.userId
        if (userId != null) {
            rememberArchiveList(
                result,
                accountBoundArchiveScopeKey(userId, connection.scope)
            )
        }
        return result
    }


    /**
     * Cached archives are served only when a bearer token, a signed-in user id, a Bound binding
     * and a cache check against the current Baidu account all agree. Each missing piece returns
     * Unavailable.
     */
    private suspend fun readCachedGameArchivesLocked(): ArchiveLibraryReadResult {
        if (winnsSessions.currentBearerToken() == null) return ArchiveLibraryReadResult.Unavailable
        val accountId = winnsSessions.currentAccountState()?.userId
            ?: return ArchiveLibraryReadResult.Unavailable
        val binding = archiveScopeStore.read() as? AccountBoundArchiveBinding.Bound
            ?: return ArchiveLibraryReadResult.Unavailable
        if (!canReadBoundArchiveCache(
                binding = binding,
                winnsUserId = accountId,
                baiduAccountOpaqueId = baiduTokens.currentAccountOpaqueId(),
                providerId = ArchiveProviderId("baidu-drive"),
            )
        ) return ArchiveLibraryReadResult.Unavailable
        // Any failure while reading the cache gives Unavailable, except cancellation, which is
        // rethrown.
        val result = try {
            scopeBundle(binding.key).coordinator.readCachedLibrary()
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            return ArchiveLibraryReadResult.Unavailable
        }
        // The session or binding may have changed while the cache was read.
        return try {
            val currentBinding = archiveScopeStore.read()
            val stillBound = winnsSessions.currentBearerToken() != null &&
                winnsSessions.currentAccountState()?.userId == accountId &&
                currentBinding is AccountBoundArchiveBinding.Bound &&
                currentBinding.key == binding.key &&
                canReadBoundArchiveCache(
                    binding = currentBinding,
                    winnsUserId = accountId,
                    baiduAccountOpaqueId = baiduTokens.currentAccountOpaqueId(),
                    providerId = ArchiveProviderId("baidu-drive"),
                )
            if (!stillBound) return ArchiveLibraryReadResult.Unavailable
            // The listing is remembered only after the recheck, so listedArchiveScopes never
            // records a scope that was unbound while the cache was being read.
            rememberArchiveList(result, binding.key)
            result
        } catch (throwable: CancellationException) {
            throw throwable
        } catch (throwable: Exception) {
            ArchiveLibraryReadResult.Unavailable
        }
    }

    /**
     * Candidates come from the currently bound scope only; without a bearer token or a Bound
     * binding the result is Unavailable.
     */
    override suspend fun readLocalGameArchiveCandidates(): LocalGameArchiveCandidatesReadResult {
        val bundle = currentScopeBundleForCache()
            ?: return LocalGameArchiveCandidatesReadResult.Unavailable
        return bundle.coordinator?.readLocalCandidates()
            ?: LocalGameArchiveCandidatesReadResult.Unavailable
    }

    override suspend fun readOssSaveCandidates(): OssSaveCandidatesReadResult {
        return ossSaveExecutor?.readCandidates()
            ?: OssSaveCandidatesReadResult.Unavailable
    }

    override suspend fun requestOssSaveUpload(gameId: GameId): BackupOssSaveActionResult {
        val executor = ossSaveExecutor
            ?: return BackupOssSaveActionResult.Rejected(BackupIssue.OSS_ACTION_UNAVAILABLE)
        // Preparation runs first; scheduleOssSave then enqueues the prepared operation or cancels
        // it.
        return scheduleOssSave(executor, executor.prepareUpload(gameId))
    }

    override suspend fun requestOssSaveRestore(gameId: GameId): BackupOssSaveActionResult {
        val executor = ossSaveExecutor
            ?: return BackupOssSaveActionResult.Rejected(BackupIssue.OSS_ACTION_UNAVAILABLE)
        return scheduleOssSave(executor, executor.prepareRestore(gameId))
    }

    /**
     * Without an executor the operation is reported as Failed with OSS_ACTION_UNAVAILABLE, instead
     * of staying pending.
     */
    internal suspend fun resumePreparedOssSaveOperation(
        operationId: OssSaveOperationId
    ): OssSaveOperationExecutionResult {
        return ossSaveExecutor?.resumeOperation(operationId)
            ?: OssSaveOperationExecutionResult.Failed(
                operationId = operationId,
                issue = BackupIssue.OSS_ACTION_UNAVAILABLE,
            )
    }

    internal fun pendingOssSaveOperationIds(): List<OssSaveOperationId> =
        ossSaveExecutor?.pendingOperationIds().orEmpty()

    /**
     * A plain upload request takes the move path, which needs an eligible local release and
     * authorizes it.
     */
    override suspend fun requestGameArchiveUpload(gameId: GameId) =
        requestGameArchiveMove(gameId)


    /**
     * The preparation runs under the lock, and the lock is released before scheduling. If the
     * prepared task id already carries a move authorization in the bound scope, it is rejected
     * instead of being scheduled as an upload that keeps the local copy.
     */
    override suspend fun requestGameArchiveUploadKeep(gameId: GameId): BackupArchiveActionResult {
        val preparation = prepareGameArchiveUploadTask(gameId)
        if (preparation is GameArchiveTaskPreparationResult.Prepared) {
            val bundle = currentScopeBundleForCache()
            val release = bundle?.localRelease
            if (bundle != null && release != null && release.hasMoveAuthorization(preparation.taskId)) {
                return BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
            }
        }
        return schedule(preparation)
    }

    /**
     * Read-only. It reports the local root a move would release, or a user-facing reason when the
     * scope is unbound, the local game is not unique, or release inspection finds it ineligible.
     */
    override suspend fun readGameArchiveMovePreview(gameId: GameId): GameArchiveMovePreview {
        val bundle = currentScopeBundleForCache() ?: return GameArchiveMovePreview(null, false, "云盘账号尚未安全绑定")
        val target = exactUploadTarget(gameId) ?: return GameArchiveMovePreview(null, false, "无法唯一确认本机游戏")
        return when (val inspection = bundle.localRelease.inspect(gameId, target.id)) {
            is GameArchiveMoveInspection.Eligible -> GameArchiveMovePreview(inspection.root.toString(), true)
            is GameArchiveMoveInspection.Ineligible -> GameArchiveMovePreview(null, false, inspection.reason)
        }
    }

    /**
     * The checks run from cheapest to costliest: membership, cloud access, a unique local target
     * and release eligibility. Only then is an upload prepared whose callback grants the move.
     */
    private suspend fun requestGameArchiveMoveLocked(gameId: GameId): BackupArchiveActionResult {
        membershipIssue()?.let { return BackupArchiveActionResult.Rejected(it) }
        // Require a configured Baidu app key before inspecting access.
        val access = inspectBaiduArchiveAccess("YOUR_BAIDU_APP_KEY".isNotBlank())
        val connected = access.connection
            ?: return BackupArchiveActionResult.Rejected(access.issue ?: BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
        val bundle = connected.bundle
        val target = exactUploadTarget(gameId)
            ?: return BackupArchiveActionResult.Rejected(BackupIssue.LOCAL_GAME_NOT_AVAILABLE)
        val inspection = bundle.localRelease.inspect(gameId, target.id) as? GameArchiveMoveInspection.Eligible
            ?: return BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
        val preparation = bundle.coordinator.prepareGameArchiveUpload(
            paidProvider(connected.provider),
            connected.scope,
            gameId,
        ) { descriptor ->
            // Only authorize the move while the same scope, game and target are still current.
            if (currentScopeBundleForCache() === bundle &&
                descriptor.gameId == gameId &&
                descriptor.targetId == target.id
            ) {
                bundle.localRelease.authorizeMove(descriptor.taskId, gameId, target.id, inspection)
            } else {
                false
            }
        }
        return schedule(preparation)
    }


    /**
     * Returns null when the runtime is not ready, when the snapshot throws, or when zero or more
     * than one GAME target maps to the id. Example: two targets for the same game give null rather
     * than picking one.
     */
    private fun exactUploadTarget(gameId: GameId): RuntimeTarget? {
        return runCatching {
            val snapshot = runtime.snapshot()
            if (!snapshot.ready) {
                null
            } else {
                snapshot.targets.singleOrNull { it.kind == RuntimeTargetKind.GAME && it.toGameId() == gameId }
            }
        }.getOrNull()
    }

    /**
     * Unlike the move path, no local target or release check is made; the upload keeps the local
     * copy.
     */
    private suspend fun prepareGameArchiveUploadTaskLocked(gameId: GameId): GameArchiveTaskPreparationResult {
        membershipIssue()?.let { return GameArchiveTaskPreparationResult.Rejected(it) }
        val hasAppKey = "YOUR_BAIDU_APP_KEY".isNotBlank()
        val access = inspectBaiduArchiveAccess(hasAppKey)
        val connection = access.connection
            ?: return GameArchiveTaskPreparationResult.Rejected(
                access.issue ?: BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
            )
        return connection.bundle.coordinator.prepareGameArchiveUpload(
            provider = paidProvider(connection.provider),
            scope = connection.scope,
            gameId = gameId,
        )
    }

    /**
     * Debug builds only. The descriptor is handed out only while the bound bundle is the same
     * object and its task id, game id and request digest all match the stored task.
     */
    internal suspend fun archiveTaskDescriptorForAcceptance(
        taskId: TransferTaskId,
    ): GameArchiveOperationDescriptor? {
        if (!BuildConfig.DEBUG) return null
        val bundle = currentScopeBundleForCache() ?: return null
        val task = (bundle.repositories.read(taskId) as? RepositoryRead.Found)?.value
            ?: return null
        // Only hand out the descriptor while the scope is unchanged and it still matches the stored task.
        return bundle.coordinator
            .descriptorForAcceptance(taskId)
            ?.takeIf {
                currentScopeBundleForCache() === bundle &&
                    it.taskId == taskId &&
                    it.gameId == task.gameId &&
                    it.requestSha256 == task.requestSha256
            }
    }

    /**
     * Debug builds only. forceFresh skips the cache and scope activation is allowed, so the block
     * receives a freshly verified provider and scope.
     */
    internal suspend fun <T> withVerifiedArchiveBenchmarkAccess(
        block: suspend (
            provider: GameArchiveProviderPort,
            scope: ProviderArchiveScope,
        ) -> T,
    ): T? {
        if (!BuildConfig.DEBUG) return null
        val hasAppKey = "YOUR_BAIDU_APP_KEY".isNotBlank()
        val connection = inspectBaiduArchiveAccess(
            hasAppKey,
            allowScopeActivation = true,
            forceFresh = true,
        ).connection ?: return null
        return block(
            connection.provider,
            connection.scope,
        )
    }

    internal suspend fun <T> withVerifiedArchiveDownloadBenchmarkAccess(
        block: suspend (
            GameArchiveProviderPort,
            ProviderArchiveScope,
            BaiduDriveClient,
            BaiduAccessTokenLeaseManager,
            BaiduAccessTokenLease,
        ) -> T,
    ): T? {
        // Only available in debug builds.
        if (!BuildConfig.DEBUG) {
            return null
        }
        val inspection = inspectBaiduArchiveAccess(
            appKeyPresent = "YOUR_BAIDU_APP_KEY".isNotBlank(),
            allowScopeActivation = true,
            forceFresh = true,
        )
        val connection = inspection.connection ?: return null
        val leases = baiduAccessTokenLeases ?: return null
        val lease = leases.acquire(null)
        // require throws IllegalArgumentException if the leased token belongs to a different Baidu
        // account than the inspected scope.
        require(lease.accountOpaqueId == connection.scope.accountOpaqueId)
        return block(
            connection.provider,
            connection.scope,
            baiduDriveClient,
            leases,
            lease,
        )
    }

    /**
     * Destination options come from the bound scope's coordinator and are copied field by field
     * into UI objects.
     */
    override suspend fun readGameArchiveRestoreDestinations(
        gameId: GameId,
    ): GameArchiveRestoreDestinationsReadResult {
        val bundle = currentScopeBundleForCache()
            ?: return GameArchiveRestoreDestinationsReadResult.Unavailable
        return when (
            val result = bundle.coordinator.readRestoreDestinationOptions(gameId)
        ) {
            is GameArchiveRestoreDestinationOptionsResult.Loaded -> {
                GameArchiveRestoreDestinationsReadResult.Loaded(
                    result.options.map { option ->
                        GameArchiveRestoreDestinationUi(
                            selectionId = option.selectionId,
                            containerName = option.containerName,
                            driveLetter = option.driveLetter,
                            usableBytes = option.usableBytes,
                        )
                    },
                )
            }
            GameArchiveRestoreDestinationOptionsResult.Unavailable ->
                GameArchiveRestoreDestinationsReadResult.Unavailable
        }
    }

    /**
     * The restore is prepared under the lock and scheduled after the lock is released.
     */
    override suspend fun requestGameArchiveDownloadTo(
        gameId: GameId,
        backupId: BackupId,
        destinationSelectionId: String,
    ): BackupArchiveActionResult =
        schedule(prepareGameArchiveRestoreTask(gameId, backupId, destinationSelectionId))

    private suspend fun prepareGameArchiveRestoreTaskLocked(
        gameId: GameId,
        backupId: BackupId,
        destinationSelectionId: String?,
    ): GameArchiveTaskPreparationResult {
        membershipIssue()?.let { return GameArchiveTaskPreparationResult.Rejected(it) }
        val inspection = inspectBaiduArchiveAccess(
            appKeyPresent = "YOUR_BAIDU_APP_KEY".isNotBlank(),
        )
        val connection = inspection.connection
            ?: return GameArchiveTaskPreparationResult.Rejected(
                inspection.issue ?: BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE,
            )
        // gameId.value is passed as the snapshot id and backupId.value as the destination app id,
        // and the selection id is passed through unchanged.
        return connection.bundle.coordinator.prepareGameArchiveRestore(
            provider = paidProvider(connection.provider),
            scope = connection.scope,
            snapshotId = gameId.value,
            destinationNsAppId = backupId.value,
            destinationSelectionId = destinationSelectionId,
        )
    }


    /**
     * Called by the transfer runner. Each rejection is first recorded on the settlement bundle, so
     * the stored task shows why it stopped before the caller sees the issue.
     */
    internal suspend fun resumePreparedTask(taskId: String): GameArchiveTaskExecutionResult {
        val issue = membershipIssue()
        if (issue != null) {
            // A membership failure is stored as a retryable provider failure, so the task can run
            // again once membership is restored.
            scopeBundleForSettlement()?.coordinator?.recordExecutionFailure(
                taskId = taskId,
                code = TransferFailureCode.PROVIDER_RETRYABLE,
                retryable = true,
            )
            return GameArchiveTaskExecutionResult.Rejected(taskId = TransferTaskId(taskId), issue = issue)
        }
        val apiKeyPresent = "YOUR_BAIDU_API_KEY".isNotBlank()
        val inspection = inspectBaiduArchiveAccess(
            appKeyPresent = apiKeyPresent,
            allowScopeActivation = true,
        )
        // The inspection issue is turned into a failure code and retry flag. Example:
        // BAIDU_ACCOUNT_MISMATCH becomes OWNERSHIP_UNCONFIRMED, not retryable, while
        // BAIDU_ACCOUNT_NOT_CONNECTED becomes AUTHORIZATION_REQUIRED, retryable.
        val connected = inspection.connection ?: run {
            val failureIssue = inspection.issue ?: BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
            val mapped = failureIssue.toExecutionFailure()
            scopeBundleForSettlement()?.coordinator?.recordExecutionFailure(
                taskId = taskId,
                code = mapped.first,
                retryable = mapped.second,
            )
            return GameArchiveTaskExecutionResult.Rejected(
                taskId = TransferTaskId(taskId),
                issue = failureIssue,
            )
        }
        // The membership check is repeated by the coordinator while the task runs.
        return connected.bundle.coordinator.resumePreparedTask(
            taskId = taskId,
            provider = paidProvider(connected.provider),
            scope = connected.scope,
            entitlementGuard = { membershipIssue() },
        )
    }

    /**
     * Runner-side failures are recorded as retryable IO failures on whichever bundle is bound or
     * being invalidated.
     */
    internal suspend fun recordRunnerFailure(taskId: String) {
        scopeBundleForSettlement()?.coordinator?.recordExecutionFailure(
            taskId = taskId,
            code = TransferFailureCode.IO,
            retryable = true,
        )
    }


    /**
     * The work moves to the IO dispatcher and then takes the cloud mutation lock, so the delete
     * cannot overlap archive moves, deletes or listings.
     */
    override suspend fun requestBaiduUserFileDelete(file: BaiduUserFileItem): BackupArchiveActionResult =
        withContext(Dispatchers.IO) {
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
                    // An item that carries no owning Baidu account is treated as changed, and one
                    // listed under another account than the current token is a mismatch.
                    val scopeAccountId = file.accountOpaqueId
                        ?: return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_FILE_CHANGED,
                        )
                    if (scopeAccountId != baiduTokens.currentAccountOpaqueId()) {
                        return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                        )
                    }
                    // A delete is refused while a task or a task descriptor under baidu_user_tasks
                    // still refers to this file.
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
                    if (lease.accountOpaqueId != scopeAccountId) {
                        return@withContext BackupArchiveActionResult.Rejected(
                            BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                        )
                    }
                    // Acquiring the lease may suspend, so the app user, the bearer token and the
                    // Baidu account are checked again right before the remote delete.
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

    /**
     * The first scope to list a key keeps it through putIfAbsent. Example: game "a" with backup
     * "b" listed under scope S1 and later under S2 leaves "a/b" mapped to S1 and adds it to the
     * ambiguous set.
     */
    private fun rememberArchiveList(
        result: ArchiveLibraryReadResult,
        scopeKey: AccountBoundArchiveScopeKey,
    ) {
        if (result !is ArchiveLibraryReadResult.Loaded) return
        result.games?.forEach { game ->
            val key = archiveListingKey(game.gameId, game.latestObservedBackupId)
            val previous = listedArchiveScopes.putIfAbsent(key, scopeKey)
            if (previous != null && previous != scopeKey) ambiguousArchiveListings.add(key)
        }
    }

    private fun archiveListingKey(gameId: GameId, backupId: BackupId): String = "${gameId.value}/${backupId.value}"

	// Removes a listed cloud archive record after re-checking that the signed-in account still owns it.
	override suspend fun requestGameArchiveDelete(gameId: GameId, archiveName: BackupId): BackupArchiveActionResult = withContext(Dispatchers.IO) {
		cloudMutationMutex.withLock {
			// These two track whether a local removal was prepared, so a later failure can either
			// undo it or be reported as uncertain.
			var preparedCoordinator: WinNsBaiduGameArchiveCoordinator? = null
			var removalPrepared = false
			try {
				val key = archiveListingKey(gameId, archiveName)
				if (key in ambiguousArchiveListings) {
					return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
				}
				// A record can only be deleted after a listing in this process has shown it.
				val expectedScope = listedArchiveScopes[key] ?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
				val signedInState = winnsSessions.currentAccountState() ?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
				val userId = signedInState.userId ?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
				// The flag tells whether a Baidu app key is configured.
				val access = inspectBaiduArchiveAccess("YOUR_BAIDU_APP_KEY".isNotBlank())
				val connection = access.connection ?: return@withContext BackupArchiveActionResult.Rejected(access.issue ?: BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
				// The scope the record was listed under must match the scope just verified for the
				// same user.
				if (expectedScope != accountBoundArchiveScopeKey(userId, connection.scope)) {
					return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
				}
				val repositories = connection.bundle.repositories
				// Only non-terminal records are scanned. Any quarantined record, or any active
				// task for this game, blocks the delete.
				val scan = (repositories.scan(includeTerminal = false) as? RepositoryScanResult.Completed)?.scan
					?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.TASK_STORE_UNAVAILABLE)
				if (scan.quarantined.isNotEmpty() || scan.records.any { it.gameId == gameId }) {
					return@withContext BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_RECORD_BUSY)
				}
				// The remote record is read again, so the delete targets its current identity
				// rather than what the listing saw.
				val currentRecord = readCloudRecordForRemoval(provider = connection.provider, scope = connection.scope, gameId = gameId, backupId = archiveName)
					?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
				val lease = baiduAccessTokenLeases?.acquire(null) ?: return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED)
				// All four must hold: the lease, the stored Baidu account and the scope name the
				// same account, and the same app user still has a bearer token.
				val ownershipConfirmed = lease.accountOpaqueId == connection.scope.accountOpaqueId
					&& baiduTokens.currentAccountOpaqueId() == connection.scope.accountOpaqueId
					&& winnsSessions.currentAccountState()?.userId == userId
					&& winnsSessions.currentBearerToken() != null
				if (!ownershipConfirmed) {
					return@withContext BackupArchiveActionResult.Rejected(BackupIssue.BAIDU_ACCOUNT_MISMATCH)
				}
				// requireNotNull throws before removalPrepared is set when the index has no
				// digest, which gives ARCHIVE_ACTION_REJECTED.
				connection.bundle.coordinator.prepareCloudRecordRemoval(gameId, requireNotNull(currentRecord.remoteIndex.sha256))
				preparedCoordinator = connection.bundle.coordinator
				removalPrepared = true
				baiduDriveClient.removeGameArchiveRecordAfterRecheck(
					gameId = gameId,
					expectedRemoteIdentity = RemoteArchiveObjectIdentity.from(currentRecord.remoteIndex),
					backupOwnerOpaqueId = connection.scope.accountOpaqueId,
					accessTokenLease = lease,
				)
				// The local record is acknowledged as removed only after the remote removal
				// returns, and then the listing key is dropped so the same listing cannot be
				// deleted twice.
				connection.bundle.coordinator.acknowledgeRemovedCloudRecord(gameId)
				listedArchiveScopes.remove(archiveListingKey(gameId, archiveName))
				BackupArchiveActionResult.Acknowledged
			} catch (cancellation: CancellationException) {
				throw cancellation
			} catch (cause: BaiduProviderException) {
				// The prepared local removal is rolled back only when the provider reports that
				// nothing changed remotely; an error during rollback is ignored.
				if (!cause.remoteMutationMayHaveOccurred) {
					runCatching { preparedCoordinator?.cancelCloudRecordRemovalBeforeMutation(gameId) }
				}
				BackupArchiveActionResult.Rejected(
					if (cause.remoteMutationMayHaveOccurred) BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN else BackupIssue.ARCHIVE_ACTION_REJECTED,
				)
			} catch (cause: Exception) {
				// Once removal was prepared, an unexpected error cannot rule out a remote change,
				// so it is reported as uncertain.
				BackupArchiveActionResult.Rejected(
					if (removalPrepared) BackupIssue.BAIDU_FILE_DELETE_UNCERTAIN else BackupIssue.ARCHIVE_ACTION_REJECTED,
				)
			}
		}
	}

    // Checks membership for resume and retry, applies the matching transfer command through the
    // task controller (retrying once with the latest revision on a stale result), then reports
    // the outcome and schedules or cancels the transfer work.
    override suspend fun controlTask(
        taskId: TransferTaskId,
        expectedRevision: Long,
        action: BackupTaskAction,
    ): BackupTaskControlResult {
        if (
            action == BackupTaskAction.RESUME ||
            action == BackupTaskAction.RETRY
        ) {
            membershipIssue()?.let { issue ->
                return BackupTaskControlResult.Rejected(issue)
            }
        }

        // Cancel keeps transfer progress; only RESUME and RETRY were gated on membership above.
        val command =
            when (action) {
                BackupTaskAction.PAUSE -> {
                    TransferCommand.Pause
                }

                BackupTaskAction.RESUME -> {
                    TransferCommand.Resume
                }

                BackupTaskAction.RETRY -> {
                    TransferCommand.Retry
                }

                BackupTaskAction.CANCEL -> {
                    TransferCommand.Cancel(
                        disposition =
                            CancelDisposition.KEEP_PROGRESS,
                    )
                }
            }

        // The bound scope's controller is preferred; without a bearer token or a Bound binding the
        // fallback controller over tasks is used.
        val controller = currentScopeBundleForCache()?.taskController
            ?: localTaskController
        var controlResult = controller.apply(
            taskId = taskId,
            expectedRevision = expectedRevision,
            command = command,
        )
        // The latest revision is read from tasks. Example: expected 3 and stored 5 retries once
        // with 5; if the stored revision equals the expected one, nothing is retried and the
        // result stays STALE_TASK.
        if (controlResult == GameArchiveTaskControlResult.Stale) {
            val latestRevision = tasks
                .read(taskId)
                .let { it as? RepositoryRead.Found }
                ?.value
                ?.revision
            if (latestRevision != null && latestRevision != expectedRevision) {
                controlResult = controller.apply(
                    taskId = taskId,
                    expectedRevision = latestRevision,
                    command = command,
                )
            }
        }

        return when (controlResult) {
            is GameArchiveTaskControlResult.Accepted -> {
                when (action) {
                    BackupTaskAction.PAUSE,
                    BackupTaskAction.CANCEL,
                    -> {
                        // Pausing or cancelling also stops any running transfer of the task.
                        GameArchiveTransferService.cancelRunning(taskId)
                        BackupTaskControlResult.Acknowledged
                    }

                    BackupTaskAction.RESUME,
                    BackupTaskAction.RETRY,
                    -> {
                        // When enqueueing fails, the accepted state change stays in place and a
                        // retryable IO failure is recorded, so the task does not look like it is
                        // running.
                        if (GameArchiveTransferService.enqueue(appContext, taskId)) {
                            return BackupTaskControlResult.Acknowledged
                        }
                        currentScopeBundleForCache()
                            ?.coordinator
                            ?.recordExecutionFailure(
                                taskId = taskId.value,
                                code = TransferFailureCode.IO,
                                retryable = true,
                            )
                        BackupTaskControlResult.Rejected(
                            BackupIssue.ACTION_REJECTED,
                        )
                    }
                }
            }

            GameArchiveTaskControlResult.Rejected -> {
                BackupTaskControlResult.Rejected(
                    BackupIssue.ACTION_REJECTED,
                )
            }

            GameArchiveTaskControlResult.Stale -> {
                BackupTaskControlResult.Rejected(
                    BackupIssue.STALE_TASK,
                )
            }

            GameArchiveTaskControlResult.StorageUnavailable -> {
                BackupTaskControlResult.Rejected(
                    BackupIssue.TASK_STORE_UNAVAILABLE,
                )
            }
        }
    }

    override suspend fun beginBaiduAuthorization(): BaiduConnectResult {
        // Membership is checked before any OAuth session is started, and a missing broker rejects
        // as broker unavailable.
        membershipIssue()?.let { return BaiduConnectResult.Rejected(it) }
        val coordinator = baiduOAuth
            ?: return BaiduConnectResult.Rejected(BackupIssue.BAIDU_BROKER_UNAVAILABLE)
        return when (val started = coordinator.beginAuthorization()) {
            is BaiduAuthorizationStartResult.OpenBrowser -> BaiduConnectResult.OpenBrowser(
                ExternalAuthorizationRequest(started.authorizationUri().toASCIIString()),
            )
            BaiduAuthorizationStartResult.AlreadyPending -> BaiduConnectResult.Pending
            is BaiduAuthorizationStartResult.Rejected -> BaiduConnectResult.Rejected(
                started.failure.toBackupIssue(),
            )
        }
    }

    override suspend fun resumeBaiduAuthorization(): BaiduConnectResult {
        // Without a broker there is nothing to resume, so the result is Idle rather than an error.
        val coordinator = baiduOAuth ?: return BaiduConnectResult.Idle
        return when (val resumed = coordinator.pollAfterReturn()) {
            BaiduAuthorizationResumeResult.Idle -> BaiduConnectResult.Idle
            BaiduAuthorizationResumeResult.Pending -> BaiduConnectResult.Pending
            BaiduAuthorizationResumeResult.Expired -> BaiduConnectResult.Rejected(
                BackupIssue.BAIDU_AUTHORIZATION_EXPIRED,
            )
            BaiduAuthorizationResumeResult.Failed -> BaiduConnectResult.Rejected(
                BackupIssue.BAIDU_AUTHORIZATION_FAILED,
            )
            // The new token changes what an inspection finds, so a fresh one runs and binds the
            // account's archive scope; reads that only use a bound scope then find it.
            is BaiduAuthorizationResumeResult.Connected -> BaiduConnectResult.Connected.also {
                inspectBaiduArchiveAccess("YOUR_BAIDU_APP_KEY".isNotBlank(), forceFresh = true)
            }
            is BaiduAuthorizationResumeResult.Rejected -> BaiduConnectResult.Rejected(
                resumed.failure.toBackupIssue(),
            )
        }
    }

    override suspend fun cancelBaiduAuthorization(): BackupAccountActionResult {
        val coordinator = baiduOAuth
            ?: return BackupAccountActionResult.Rejected(BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED)
        // Having no pending authorization counts as success. TooLate means the authorization can
        // no longer be cancelled.
        return when (val cancelled = coordinator.cancelAuthorization()) {
            BaiduAuthorizationCancelResult.Idle,
            BaiduAuthorizationCancelResult.Cancelled -> BackupAccountActionResult.Acknowledged
            BaiduAuthorizationCancelResult.TooLate -> BackupAccountActionResult.Rejected(
                BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED,
            )
            is BaiduAuthorizationCancelResult.Rejected -> BackupAccountActionResult.Rejected(
                cancelled.failure.toAccountIssue(BackupIssue.BAIDU_AUTHORIZATION_CANCEL_FAILED),
            )
        }
    }

    /**
     * Steps run in order and stop at the first one that fails, returning false with the earlier
     * steps already done. A task in COMMITTING is never deleted.
     */
    override suspend fun deleteTask(taskId: TransferTaskId): Boolean {
        val task = (tasks.read(taskId) as? RepositoryRead.Found)?.value ?: return false
        if ((task.state as? TransferTaskState.Active)?.stage == TransferStage.COMMITTING) return false
        // Any task not yet succeeded or cancelled, including a failed one, is first cancelled
        // through controlTask at its stored revision.
        if (task.state !is TransferTaskState.Succeeded && task.state !is TransferTaskState.Cancelled) {
            when (controlTask(taskId, task.revision, BackupTaskAction.CANCEL)) {
                is BackupTaskControlResult.Acknowledged -> Unit
                else -> return false
            }
        }
        // Cancel any running transfer of this task and wait for it before cleaning up.
        if (!GameArchiveTransferService.cancelRunningAndJoin(taskId)) return false
        val stagingDeleted = ManagedCacheStore(appContext).discardTask(taskId.value)
        if (!stagingDeleted) return false
        val recoveryFile = File(appContext.filesDir, "baidu_user_tasks/${taskId.value}.json")
        if (recoveryFile.exists() && !recoveryFile.delete()) return false
        TaskStorageSpace(appContext).clear(taskId.value)
        return tasks.delete(taskId)
    }


    /**
     * The scope is detached before the broker is asked to unlink. If detaching fails, nothing is
     * sent remotely. After a successful unlink, a local clear failure is reported as a storage
     * failure.
     */
    override suspend fun unlinkBaiduAccount(): BackupAccountActionResult {
        val client = brokerClient
            ?: return BackupAccountActionResult.Rejected(BackupIssue.BAIDU_UNLINK_FAILED)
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

    /**
     * A password that cannot be parsed rejects as invalid credentials without contacting the
     * service. After a login succeeds, OSS operations are activated for the user's scope; an
     * activation failure is swallowed and the login is still acknowledged.
     */
    override suspend fun loginWinns(request: WinnsLoginRequest): BackupAccountActionResult =
        winnsAccounts?.let { client ->
            val password = runCatching { request.usePassword(WinnsPasswordParser(WinnsPassword)) }
                .getOrElse {
                    return BackupAccountActionResult.Rejected(BackupIssue.WINNS_INVALID_CREDENTIALS)
                }
            when (val result = client.login(request.username, password)) {
                is WinnsAccountResult.Success -> {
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
        // Without an account service, only local sign-out is possible. The session is cleared only
        // if clearing account-bound artifacts succeeded, because && stops at the first false.
        val client = winnsAccounts
            ?: return if (clearAccountBoundArtifacts() && winnsSessions.clearAuthenticatedSession()) {
                BackupAccountActionResult.SignedOutLocally
            } else {
                BackupAccountActionResult.Rejected(BackupIssue.WINNS_SESSION_STORAGE_FAILED)
            }
        // When the remote logout fails but the local session was cleared, the result is still a
        // local sign-out.
        return when (val result = client.logout()) {
            WinnsLogoutResult.SignedOut -> BackupAccountActionResult.Acknowledged
            is WinnsLogoutResult.Failed -> if (result.localSessionCleared) {
                BackupAccountActionResult.SignedOutLocally
            } else {
                BackupAccountActionResult.Rejected(result.failure.toBackupIssue())
            }
        }
    }

    internal suspend fun inspectBaiduArchiveAccess(
        appKeyPresent: Boolean,
        allowScopeActivation: Boolean = true,
        forceFresh: Boolean = false
    ): BaiduArchiveAccessInspection {
        // The request time is taken before waiting on the mutex, so a caller that waited can reuse
        // a run that finished while it waited.
        val requestedAt = System.currentTimeMillis()
        return inspectionMutex.withLock {
            val now = System.currentTimeMillis()
            val cached = lastInspectionCache
            // Reuse a recent result, or one that finished after this request was made; a caller
            // that may activate the scope does not take a result that found no usable scope.
            if (!forceFresh && cached != null && (!allowScopeActivation || cached.second.connection != null) &&
                (now - cached.first < 15_000L || requestedAt < lastInspectionCompletedAt)
            ) {
                return@withLock cached.second
            }
            doInspectBaiduArchiveAccess(appKeyPresent, allowScopeActivation).also {
                // The cache time is the moment the run entered the lock, not when it finished, so
                // a slow inspection uses up part of its own 15-second window.
                lastInspectionCache = now to it
                lastInspectionCompletedAt = System.currentTimeMillis()
            }
        }
    }


    // Checks broker, Baidu account and archive scope. With allowScopeActivation the scope is
    // activated for the signed-in WinNS user; otherwise only an existing matching binding is used.
    private suspend fun doInspectBaiduArchiveAccess(
        appKeyPresent: Boolean,
        allowScopeActivation: Boolean,
    ): BaiduArchiveAccessInspection {
        // Every early return builds on this base state. No broker gives that base alone, and no
        // bearer token marks app login as required without setting an issue.
        val baseCapability = initialBackupCapabilities(appKeyPresent).baidu
        val client = brokerClient ?: return BaiduArchiveAccessInspection(
            connectionState = baseCapability,
            connection = null,
        )

        if (winnsSessions.currentBearerToken() == null) {
            return BaiduArchiveAccessInspection(
                connectionState = baseCapability.copy(
                    connectRequirement = BaiduConnectRequirement.WINNS_LOGIN_REQUIRED,
                ),
                connection = null,
            )
        }

        val capabilityResult = client.inspectCapability()
        val capability = when (capabilityResult) {
            is BaiduBrokerResult.Success -> capabilityResult.value

            is BaiduBrokerResult.Failure -> return BaiduArchiveAccessInspection(
                connectionState = baseCapability.copy(
                    connectRequirement = capabilityResult.failure.toConnectRequirement(),
                ),
                connection = null,
                issue = capabilityResult.failure.toBackupIssue(),
            )
        }

        // Only ENABLED counts as approved and ready; pending review maps to review required, and
        // unconfigured or unknown map to unknown approval and an unavailable broker.
        val approval = when (capability.status) {
            BaiduBrokerStatus.ENABLED -> ApplicationApproval.APPROVED
            BaiduBrokerStatus.DISABLED_PENDING_APP_REVIEW -> ApplicationApproval.PENDING
            BaiduBrokerStatus.DISABLED_UNCONFIGURED,
            BaiduBrokerStatus.UNKNOWN,
            -> ApplicationApproval.UNKNOWN
        }
        val availabilityRequirement = when (capability.status) {
            BaiduBrokerStatus.ENABLED -> BaiduConnectRequirement.READY
            BaiduBrokerStatus.DISABLED_PENDING_APP_REVIEW -> BaiduConnectRequirement.APP_REVIEW_REQUIRED
            BaiduBrokerStatus.DISABLED_UNCONFIGURED,
            BaiduBrokerStatus.UNKNOWN,
            -> BaiduConnectRequirement.BROKER_UNAVAILABLE
        }
        val availabilityState = baseCapability.copy(
            brokerConnected = true,
            approval = approval,
            account = if (capability.connected) {
                BackupAccountState.CONNECTED
            } else {
                BackupAccountState.NOT_CONNECTED
            },
            connectRequirement = availabilityRequirement,
        )
        // When the app is enabled but the Baidu account is not connected, the scope is detached if
        // activation is allowed and fenced otherwise. The access token is then cleared through the
        // method that keeps pending authorization.
        if (!capability.enabled || !capability.connected) {
            if (capability.enabled && !capability.connected) {
                if (allowScopeActivation) {
                    archiveScopes.detach()
                } else {
                    archiveScopes.fenceCurrent()
                }
                baiduLocalAuthorizationArtifacts.clearAccessTokenPreservingPendingAuthorization()
            }
            return BaiduArchiveAccessInspection(
                connectionState = availabilityState,
                connection = null,
                issue = when {
                    !capability.enabled -> BackupIssue.BAIDU_APP_REVIEW_REQUIRED
                    else -> BackupIssue.BAIDU_ACCOUNT_NOT_CONNECTED
                },
            )
        }

        // The broker must name the connected Baidu account, because the scope and the later
        // identity check are keyed on it.
        val expectedBrokerAccountId = capability.accountOpaqueId ?: return BaiduArchiveAccessInspection(
            connectionState = availabilityState.copy(
                account = BackupAccountState.REAUTHORIZATION_REQUIRED,
            ),
            connection = null,
            issue = BackupIssue.BAIDU_ACCOUNT_MISMATCH,
        )
        val leaseManager = baiduAccessTokenLeases ?: return BaiduArchiveAccessInspection(
            connectionState = availabilityState,
            connection = null,
            issue = BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE,
        )
        // A new provider is built on each inspection; rejected download redirects are only logged.
        val provider = BaiduGameArchiveProvider(
            driveClient = baiduDriveClient,
            leases = leaseManager,
            redirectObservationSink = BaiduRedirectObservationSink { observation ->
                Log.w(
                    "WinNS-Baidu",
                    "download_redirect_rejected status=${observation.httpStatus} host=${observation.targetHost}",
                )
            },
        )
        val proposedScope = ProviderArchiveScope(
            providerId = provider.providerId,
            accountOpaqueId = expectedBrokerAccountId,
            namespace = GameArchiveNamespace.WINNS_V1,
        )
        val winnsUserId = winnsSessions.currentAccountState()?.userId
            ?: return BaiduArchiveAccessInspection(
                connectionState = baseCapability.copy(
                    connectRequirement = BaiduConnectRequirement.WINNS_LOGIN_REQUIRED,
                ),
                connection = null,
                issue = BackupIssue.WINNS_LOGIN_REQUIRED,
            )
        // The key ties the app user id to the Baidu scope, so a second app user on the same Baidu
        // account gets a different scope.
        val boundScope = accountBoundArchiveScopeKey(winnsUserId, proposedScope)
        val archiveBundle = if (allowScopeActivation) {
            // Activation failure, whether a non-Active result or an exception, means the scope's
            // store cannot be used, so it is reported as TASK_STORE_UNAVAILABLE.
            val activation = runCatching {
                archiveScopes.activate(boundScope)
            }.getOrNull()
            if (activation !is AccountBoundArchiveActivation.Active) {
                return BaiduArchiveAccessInspection(
                    connectionState = availabilityState.copy(
                        account = BackupAccountState.REAUTHORIZATION_REQUIRED,
                    ),
                    connection = null,
                    issue = BackupIssue.TASK_STORE_UNAVAILABLE,
                )
            }
            val cachedAccountLabel = baiduTokens.currentAccountOpaqueId()
            // A stored token for another Baidu account than the one the broker reports is cleared.
            if (cachedAccountLabel != null && cachedAccountLabel != expectedBrokerAccountId) {
                baiduTokens.clear()
            }
            scopeBundle(boundScope)
        } else {
            // Without activation, only an existing binding with exactly this key is used. A
            // binding to another key is fenced as a mismatch, and every other binding state gives
            // an account mismatch result.
            val currentScope = when (val currentBinding = archiveScopeStore.read()) {
                is AccountBoundArchiveBinding.Bound -> {
                    if (currentBinding.key == boundScope) {
                        boundScope
                    } else {
                        archiveScopes.fenceMismatch(boundScope)
                        null
                    }
                }

                AccountBoundArchiveBinding.Unavailable,
                is AccountBoundArchiveBinding.Invalidating,
                AccountBoundArchiveBinding.Unbound,
                -> null
            }
            currentScope?.let(::scopeBundle)
                ?: return BaiduArchiveAccessInspection(
                    connectionState = availabilityState.copy(
                        account = BackupAccountState.REAUTHORIZATION_REQUIRED,
                    ),
                    connection = null,
                    issue = BackupIssue.BAIDU_ACCOUNT_MISMATCH,
                )
        }

        // Authorization or account-mismatch failures require reauthorization; any other provider
        // failure keeps the account shown as connected but returns no connection.
        val account = when (val result = provider.inspectAccount()) {
            is ProviderCallResult.Failure -> return BaiduArchiveAccessInspection(
                connectionState = availabilityState.copy(
                    account = if (result.failure.code in setOf(
                            ProviderFailureCode.AUTHORIZATION_REQUIRED,
                            ProviderFailureCode.ACCOUNT_MISMATCH,
                        )
                    ) {
                        BackupAccountState.REAUTHORIZATION_REQUIRED
                    } else {
                        BackupAccountState.CONNECTED
                    },
                ),
                connection = null,
                issue = result.failure.toBackupIssue(),
            )

            is ProviderCallResult.Success -> result.value
        }
        // The provider must confirm the same provider id and account id, and a connected state,
        // before the scope is trusted.
        if (
            account.providerId != provider.providerId ||
            account.accountOpaqueId != expectedBrokerAccountId ||
            account.state != ProviderAccountState.CONNECTED
        ) {
            return BaiduArchiveAccessInspection(
                connectionState = availabilityState.copy(
                    account = BackupAccountState.REAUTHORIZATION_REQUIRED,
                ),
                connection = null,
                issue = BackupIssue.BAIDU_ACCOUNT_MISMATCH,
            )
        }
        // The scope is marked as the verified cache owner only after the provider has confirmed
        // the account.
        archiveScopeStore.markVerifiedCacheOwner(boundScope, winnsUserId)

        // All ten required capabilities must be supported. Otherwise the account stays connected
        // but no connection is returned and transfers and deletes are shown as unavailable.
        val requiredCapabilitiesAvailable = REQUIRED_ARCHIVE_CAPABILITIES.all(
            provider.capabilities::supports,
        )
        val quota = if (requiredCapabilitiesAvailable) {
            // A failed quota read leaves quota null but does not block the connection.
            when (val result = provider.readQuota()) {
                is ProviderCallResult.Success -> BackupQuota(
                    totalBytes = result.value.totalBytes,
                    usedBytes = result.value.usedBytes,
                )

                is ProviderCallResult.Failure -> null
            }
        } else {
            null
        }
        val archive = if (requiredCapabilitiesAvailable) {
            ConnectedBaiduArchive(
                provider = provider,
                scope = proposedScope,
                bundle = archiveBundle,
            )
        } else {
            null
        }
        return BaiduArchiveAccessInspection(
            connectionState = availabilityState.copy(
                quota = quota,
                archiveTransferAvailable = requiredCapabilitiesAvailable,
                archiveDeleteAvailable = requiredCapabilitiesAvailable,
            ),
            connection = archive,
            issue = if (requiredCapabilitiesAvailable) {
                null
            } else {
                BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
            },
        )
    }

    private fun clearBaiduArtifacts(): Boolean {
        // The cache is dropped first, so the next inspection sees the cleared tokens.
        lastInspectionCache = null
        return baiduLocalAuthorizationArtifacts.clearAll()
    }

    /**
     * OSS work is fenced, then stopped, then cancelled, each step only if the one before
     * succeeded; scope detach and Baidu clearing always run. Returns true only when every step
     * succeeded.
     */
    internal suspend fun clearAccountBoundArtifacts(): Boolean {
        val account = winnsSessions.currentAccountState()
        // With a signed-in account, only its scope is fenced and cancelled; without one, every
        // known scope is.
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
        val archiveDetached = try {
            archiveScopes.detach()
        } catch (_: Throwable) {
            false
        }
        val providerArtifactsCleared = clearBaiduArtifacts()
        return ossFenced && ossFencedAndStopped && cancelled && archiveDetached && providerArtifactsCleared
    }

    /**
     * Needs a bearer token and a Bound binding; a bundle that cannot be built gives null instead
     * of an exception.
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
            AccountBoundArchiveBinding.Unbound, AccountBoundArchiveBinding.Unavailable -> null
        } ?: return null
        return runCatching { scopeBundle(key) }.getOrNull()
    }

    /**
     * When a prepared task cannot be enqueued, a retryable IO failure is recorded so the task does
     * not stay waiting for a runner that never starts.
     */
    private suspend fun schedule(preparation: GameArchiveTaskPreparationResult): BackupArchiveActionResult =
        when (preparation) {
            is GameArchiveTaskPreparationResult.Rejected -> BackupArchiveActionResult.Rejected(preparation.issue)
            is GameArchiveTaskPreparationResult.Prepared ->
                when {
                    GameArchiveTransferService.enqueue(appContext, preparation.taskId) -> BackupArchiveActionResult.Acknowledged
                    else -> {
                        currentScopeBundleForCache()?.coordinator?.recordExecutionFailure(
                            taskId = preparation.taskId.value,
                            code = TransferFailureCode.IO,
                            retryable = true,
                        )
                        BackupArchiveActionResult.Rejected(BackupIssue.ARCHIVE_ACTION_REJECTED)
                    }
                }
        }

    /**
     * When enqueueing fails, the prepared operation is cancelled, so it is not left pending.
     */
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
                    executor.cancelPreparedOperation(preparation.operationId)
                    BackupOssSaveActionResult.Rejected(BackupIssue.ACTION_REJECTED)
                }
        }
}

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
 * With an app key, the initial state is pending approval and needs app review; without one,
 * approval is unknown and the broker counts as unavailable. The account starts as not connected.
 */
internal fun initialBackupCapabilities(appKeyPresent: Boolean) = BackupCapabilities(
    baidu = BaiduConnectionState(
        appKeyPresent = appKeyPresent,
        approval = if (appKeyPresent) ApplicationApproval.PENDING else ApplicationApproval.UNKNOWN,
        account = BackupAccountState.NOT_CONNECTED,
        connectRequirement = if (appKeyPresent) {
            BaiduConnectRequirement.APP_REVIEW_REQUIRED
        } else {
            BaiduConnectRequirement.BROKER_UNAVAILABLE
        }
    ),
)

/**
 * Both authorization codes mean the app session must sign in again; codes not listed map to an
 * unavailable broker.
 */
internal fun BaiduBrokerFailure.toConnectRequirement(): BaiduConnectRequirement = when (code) {
    BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED,
    BaiduBrokerFailureCode.RECENT_AUTH_REQUIRED -> BaiduConnectRequirement.WINNS_LOGIN_REQUIRED
    BaiduBrokerFailureCode.OAUTH_DISABLED -> BaiduConnectRequirement.APP_REVIEW_REQUIRED
    else -> BaiduConnectRequirement.BROKER_UNAVAILABLE
}

internal fun BaiduBrokerFailure.toBackupIssue(): BackupIssue = when (code) {
    BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED,
    BaiduBrokerFailureCode.RECENT_AUTH_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
    BaiduBrokerFailureCode.OAUTH_DISABLED -> BackupIssue.BAIDU_APP_REVIEW_REQUIRED
    BaiduBrokerFailureCode.MEMBERSHIP_REQUIRED -> BackupIssue.MEMBERSHIP_REQUIRED
    BaiduBrokerFailureCode.ACCOUNT_MISMATCH -> BackupIssue.BAIDU_ACCOUNT_MISMATCH
    BaiduBrokerFailureCode.SESSION_REPLAYED -> BackupIssue.BAIDU_AUTHORIZATION_FAILED
    else -> BackupIssue.BAIDU_BROKER_UNAVAILABLE
}

/**
 * Only login and account-mismatch codes are named; every other code gives the caller's fallback
 * issue.
 */
internal fun BaiduBrokerFailure.toAccountIssue(fallback: BackupIssue): BackupIssue = when (code) {
    BaiduBrokerFailureCode.AUTHORIZATION_REQUIRED,
    BaiduBrokerFailureCode.RECENT_AUTH_REQUIRED -> BackupIssue.WINNS_LOGIN_REQUIRED
    BaiduBrokerFailureCode.ACCOUNT_MISMATCH -> BackupIssue.BAIDU_ACCOUNT_MISMATCH
    else -> fallback
}

/**
 * The when has no else branch, so it lists every failure code and a new code will not compile
 * until it is mapped here.
 */
internal fun WinnsAccountFailure.toBackupIssue(): BackupIssue = when (code) {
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
 * The Boolean is the retryable flag. Authorization problems and unavailable services are
 * retryable; an account mismatch and any unlisted issue are not.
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
 * An authorization failure counts as an expired Baidu authorization, and any code other than
 * authorization or mismatch counts as transfer unavailable.
 */
internal fun ProviderFailure.toBackupIssue(): BackupIssue = when (code) {
    ProviderFailureCode.AUTHORIZATION_REQUIRED -> BackupIssue.BAIDU_AUTHORIZATION_EXPIRED
    ProviderFailureCode.ACCOUNT_MISMATCH -> BackupIssue.BAIDU_ACCOUNT_MISMATCH
    else -> BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE
}
