/*
 * Builds and holds the services behind the backup feature, mostly as lazy properties that are
 * created on first access and then reused for the life of the object. The WinNs session and device
 * stores and the Baidu token, pending-OAuth and local-authorization stores all share
 * BackupRuntime.tokenCipher. All of them except the device store also share the DataStore from
 * DataStoreRuntime. The broker client gets a lambda that reads the WinNs access token from the
 * session store. The Baidu OAuth coordinator, token lease managers and user-file coordinator are
 * layered on that client. The cloud-save bridge, executor and profile inspector share one
 * operation store and one path policy.
 */
package com.caltania.winns.backup

import android.content.Context
import android.util.Log
import com.caltania.container.ContainerManager
import com.caltania.winns.backup.archive.BaiduCloudMutationGate
import com.caltania.winns.backup.archive.GameArchiveTaskController
import com.caltania.winns.backup.archive.WinNsBaiduUserFileCoordinator
import com.caltania.winns.backup.archive.CaltaniaArchiveTargetResolver
import com.caltania.winns.backup.save.AppPrivateSavePlanPolicy
import com.caltania.winns.backup.save.OssCloudSaveAppBridge
import com.caltania.winns.backup.save.OssCloudSaveExecutor
import com.caltania.winns.backup.save.OssSaveOperationStore
import com.caltania.winns.backup.save.OssSaveProfileInspector
import com.caltania.winns.membership.MembershipArchiveProvider
import com.caltania.winns.runtime.RuntimeTarget
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.baidu.BaiduDriveClient
import dev.obnofen.data.cloudauth.AndroidBaiduOAuthSessionJournal
import dev.obnofen.data.cloudauth.AndroidBaiduTokenStore
import dev.obnofen.data.cloudauth.AndroidWinnsBearerSessionStore
import dev.obnofen.data.cloudauth.AndroidWinnsDeviceIdStore
import dev.obnofen.data.cloudauth.BaiduAccessTokenLeaseManager
import dev.obnofen.data.cloudauth.BaiduBrokerClient
import dev.obnofen.data.cloudauth.BaiduOAuthCoordinator
import dev.obnofen.data.cloudauth.WinnsAccountSessionClient
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.CommunityContainerOptionUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Constructor values are kept as given. Every lazy property below is built from appContext, these
 * values or process-wide runtime objects, and only when it is first read.
 */
class WinNsBackupServices(
    private val appContext: Context,
    val baiduOAuthResultCoordinator: BaiduOAuthResultCoordinator,
    private val archiveRuntime: CaltaniaArchiveRuntime,
    private val membership: MembershipCoordinator,
    private val localAssets: WinNsRuntimeAssets,
    private val containerBindings: WinNsContainerBindingStore,
    private val runtimeGate: WinNsRuntimeGate
) : BackupServices {
    /**
     * Backs archiveScopes with the stored account-bound scope state for this app context.
     */
    private val archiveScopeStore: AccountBoundArchiveScopeStore by lazy {
        AccountBoundArchiveScopeStore(appContext)
    }

    /**
     * Keeps the access and renewal tokens under separate aliases. readAccessToken on this store
     * feeds the broker client's token lambda.
     */
    private val winnsSessions: AndroidWinnsBearerSessionStore by lazy {
        AndroidWinnsBearerSessionStore(appContext, BackupRuntime.tokenCipher, DataStoreRuntime.get(appContext), WINNS_ACCESS_ALIAS, WINNS_RENEWAL_ALIAS)
    }
    private val winnsDevices: AndroidWinnsDeviceIdStore by lazy {
        AndroidWinnsDeviceIdStore(appContext, BackupRuntime.tokenCipher)
    }
    private val baiduTokens: AndroidBaiduTokenStore by lazy {
        AndroidBaiduTokenStore(appContext, BackupRuntime.tokenCipher, DataStoreRuntime.get(appContext), BAIDU_ACCESS_ALIAS, BAIDU_REFRESH_ALIAS)
    }
    /**
     * Persists in-progress OAuth state under its own alias, apart from the completed tokens in
     * baiduTokens.
     */
    private val baiduJournal: AndroidBaiduOAuthSessionJournal by lazy {
        AndroidBaiduOAuthSessionJournal(
            appContext,
            BackupRuntime.tokenCipher,
            DataStoreRuntime.get(appContext),
            alias = BAIDU_PENDING_OAUTH_ALIAS,
        )
    }
    /**
     * Wraps the encrypted local authorization store. It is handed to BaiduOAuthCoordinator as its
     * third argument.
     */
    private val baiduLocalAuthorizationArtifacts: BaiduLocalAuthorizationArtifacts by lazy {
        BaiduLocalAuthorizationArtifacts(AndroidBaiduLocalAuthorizationStore(
            appContext,
            BackupRuntime.tokenCipher,
            alias = BAIDU_LOCAL_AUTHORIZATION_ALIAS,
        ))
    }
    /**
     * Read once from build configuration. Both the OAuth coordinator and the drive client's
     * appName come from this single instance.
     */
    private val brokerConfig: WinNsCloudBrokerConfig by lazy { WinNsCloudBrokerConfig.fromBuildConfig() }
    /**
     * The trailing lambda logs one line per broker operation under the WinNsArchiveTransfer tag.
     * Each line carries total and header timings in milliseconds plus the HTTP status.
     */
    private val brokerClient: BaiduBrokerClient by lazy {
        BaiduBrokerClient(BuildConfig.OBNOFEN_WINNS_BASE_URL, { winnsSessions.readAccessToken() }) {
            Log.i(
                "WinNsArchiveTransfer",
                "broker operation=${it.operation} durationMs=${it.elapsedMillis} " +
                    "headersMs=${it.headersMillis} status=${it.httpStatus}",
            )
        }
    }
    private val baiduOAuth: BaiduOAuthCoordinator by lazy {
        BaiduOAuthCoordinator(brokerConfig, brokerClient, baiduLocalAuthorizationArtifacts)
    }
    private val baiduAccessTokenLeases: BaiduAccessTokenLeaseManager by lazy {
        BaiduAccessTokenLeaseManager(baiduOAuth, baiduTokens)
    }
    /**
     * A distinct instance built from the same coordinator and token store as
     * baiduAccessTokenLeases, so the two objects are not shared.
     */
    private val paidBaiduAccessTokenLeases: BaiduAccessTokenLeaseManager by lazy {
        BaiduAccessTokenLeaseManager(baiduOAuth, baiduTokens)
    }
    internal val winnsAccounts: WinnsAccountSessionClient by lazy {
        WinnsAccountSessionClient(brokerClient, winnsSessions, winnsDevices)
    }
    /**
     * This refers to localBackupRepositories, which is declared further down. Because both are
     * lazy, the reference is resolved on first access rather than during construction, so
     * declaration order does not matter here.
     */
    private val archiveScopes: AccountBoundArchiveLifecycle by lazy {
        AccountBoundArchiveLifecycle(
            baseRoot = defaultArchiveRoot(appContext),
            scopeStore = archiveScopeStore,
            localRepositories = localBackupRepositories,
        )
    }
    private val localBackupRepositories: FileBackupRepositories by lazy {
        FileBackupRepositories(archiveRoot = localBackupRoot(appContext))
    }
    /**
     * Exposes the task repository of localBackupRepositories. Reading it, or localTaskController,
     * triggers construction of those repositories under localBackupRoot.
     */
    val tasks: TransferTaskRepository by lazy {
        localBackupRepositories.tasks
    }
    private val localTaskController: GameArchiveTaskController by lazy {
        GameArchiveTaskController(tasks)
    }
    /**
     * The bridge's artifact source treats every wine prefix as valid. A wine source exists only
     * when containerBindings has a non-null binding for the given key. Path plans go through
     * ossSavePathPolicy.plan with that source and the caller's account scope key.
     */
    private val ossSaveBridge: OssCloudSaveAppBridge by lazy {
        val sources = OssSaveWineArtifactSource(
            winePrefixIsValid = { true },
            wineSourceExists = { containerBindings.readBinding(it) != null },
        )
        OssCloudSaveAppBridge(
            appContext = appContext,
            membershipProvider = { cloudMembership },
            executor = ossSaveExecutor,
            operationStore = ossSaveOperations,
            pathPlanBuilder = { request: OssSavePathPlanRequest, accountScopeKey: String ->
                ossSavePathPolicy.plan(
                    request = request,
                    wineArtifactSource = sources,
                    accountScopeKey = accountScopeKey,
                )
            },
        )
    }
    private val ossSaveOperations: OssSaveOperationStore by lazy { OssSaveOperationStore(appContext) }
    private val ossSavePathPolicy: AppPrivateSavePlanPolicy by lazy { AppPrivateSavePlanPolicy(appContext) }
    /**
     * Lets the profile inspector turn a RuntimeTarget into a save installation root by its id,
     * through the container-backed target provider.
     */
    private val ossSaveInstallationRoots: CaltaniaArchiveTargetResolver by lazy {
        CaltaniaArchiveTargetResolver(CaltaniaContainerArchiveTargetProvider(appContext))
    }
    internal val ossSaveProfiles: OssSaveProfileInspector by lazy {
        OssSaveProfileInspector(
            appContext = appContext,
            policy = ossSavePathPolicy,
            installationRootResolver = { target: RuntimeTarget ->
                ossSaveInstallationRoots.resolveSaveInstallationRoot(target.id)
            },
        )
    }
    /**
     * Unlike the bridge, the executor plans per profile with a no-argument
     * OssSaveWineArtifactSource. Its game API client's token lambda throws IllegalStateException
     * whenever it is invoked.
     */
    private val ossSaveExecutor by lazy {
        OssCloudSaveExecutor(
            context = appContext,
            profiles = ossSaveProfiles,
            pathPlanBuilder = { profile, accountScopeKey ->
                ossSavePathPolicy.planProfile(
                    profile = profile,
                    wineArtifactSource = OssSaveWineArtifactSource(),
                    accountScopeKey = accountScopeKey,
                )
            },
            gameApi = OssSaveGameApiClient(
                baseUrl = BuildConfig.OBNOFEN_WINNS_BASE_URL,
                accessToken = { throw IllegalStateException("WinNs OSS save access token is not configured") },
            ),
            operationStore = ossSaveOperations,
        )
    }
    /**
     * Named with the same appName as the broker config, so drive calls and OAuth use one
     * configured application name.
     */
    private val baiduDriveClient: BaiduDriveClient by lazy {
        BaiduDriveClient(appName = brokerConfig.appName)
    }
    /**
     * Pairs the primary lease manager with the drive client. Paidbaidu leases are not involved
     * here.
     */
    val baiduUserFileCoordinator: WinNsBaiduUserFileCoordinator by lazy {
        WinNsBaiduUserFileCoordinator(baiduAccessTokenLeases, baiduDriveClient)
    }
}
