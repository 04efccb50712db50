package com.caltania.winns.backup

import android.content.Context
import android.util.Log
import com.caltania.BuildConfig
import com.caltania.winns.backup.archive.GameArchiveTaskController
import com.caltania.winns.backup.archive.GameArchiveTransferService
import com.caltania.winns.backup.archive.WinNsBaiduUserFileCoordinator
import com.caltania.winns.backup.archive.CaltaniaArchiveTargetResolver
import com.caltania.winns.backup.save.AppPrivateSavePlanPolicy
import com.caltania.winns.backup.save.OssCloudSaveAppBridge
import com.caltania.winns.backup.save.OssCloudSaveExecutor
import com.caltania.winns.backup.save.OssSaveOperationStore
import com.caltania.winns.backup.save.OssSaveProfileInspector
import com.caltania.winns.membership.AndroidMembershipPort
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.CaltaniaShortcutCanonicalGameIdentityPort
import com.caltania.winns.save.CaltaniaSaveLocationResolver
import dev.obnofen.core.domain.CloudMembershipGate
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.baidu.BaiduApplicationPolicy
import dev.obnofen.data.baidu.BaiduDriveClient
import dev.obnofen.data.baidu.HttpUrlConnectionBaiduTransport
import dev.obnofen.data.cloudauth.AndroidBaiduOAuthSessionJournal
import dev.obnofen.data.cloudauth.AndroidBaiduTokenStore
import dev.obnofen.data.cloudauth.AndroidWinnsBearerSessionStore
import dev.obnofen.data.cloudauth.AndroidWinnsDeviceIdStore
import dev.obnofen.data.cloudauth.BaiduAccessTokenLeaseManager
import dev.obnofen.data.cloudauth.BaiduBrokerClient
import dev.obnofen.data.cloudauth.BaiduOAuthCoordinator
import dev.obnofen.data.cloudauth.WinnsAccountSessionClient
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import java.nio.file.Path
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.sync.Mutex

/**
 * Collaborators are lazy, so none of them is built until first accessed.
 */
class WinNsBackupServices(
    context: Context,
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
) : BackupServices {
    /**
     * Application context keeps the lazily built stores from holding on to an Activity.
     */
    private val appContext = context.applicationContext
    val membership by lazy { AndroidMembershipPort(appContext) }
    internal val cloudMembership by lazy { CloudMembershipGate(membership) }
    /**
     * noBackupFilesDir keeps account scope state out of Android auto backup, so it is not restored
     * onto another device or install.
     */
    private val archiveScopeStore by lazy { AccountBoundArchiveScopeStore(appContext.noBackupFilesDir.toPath()) }
    private val winnsSessions by lazy { AndroidWinnsBearerSessionStore(appContext) }
    private val winnsDevices by lazy { AndroidWinnsDeviceIdStore(appContext) }
    private val baiduTokens by lazy { AndroidBaiduTokenStore(appContext) }
    private val baiduJournal by lazy { AndroidBaiduOAuthSessionJournal(appContext) }
    private val baiduLocalAuthorizationArtifacts by lazy {
        BaiduLocalAuthorizationArtifacts(
            tokenReader = baiduTokens::load,
            cleanupWriter = baiduTokens::clear,
            authorizations = baiduJournal,
        )
    }
    /**
     * Null when no broker config loads; the broker client, OAuth coordinator, both lease managers
     * and the account client are then null as well.
     */
    private val brokerConfig by lazy { loadCloudBrokerConfig(appContext) }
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
    private val baiduAccessTokenLeases by lazy { brokerClient?.let { BaiduAccessTokenLeaseManager(it, baiduTokens) } }
    private val paidBaiduAccessTokenLeases by lazy {
        brokerClient?.let {
            // Unlike baiduAccessTokenLeases, this manager's refresher requires cloud membership,
            // so refreshing through it fails when membership is missing; the user file coordinator
            // uses this one.
            BaiduAccessTokenLeaseManager(it, baiduTokens, refresher = { cloudMembership.requireCloud(true) })
        }
    }
    private val winnsAccounts by lazy {
        brokerConfig?.let {
            // Each session refresh drops the cached inspection, so the next inspection is
            // recomputed for the current session instead of served from cache.
            WinnsAccountSessionClient(
                brokerBaseUrl = it.baseUrl,
                sessions = winnsSessions,
                devices = winnsDevices,
                refresher = { lastInspectionCache = null },
                diagnosticsEnabled = BuildConfig.DEBUG,
            )
        }
    }
    private val archiveScopes by lazy {
        AccountBoundArchiveLifecycle(
            store = archiveScopeStore,
            bundles = ::scopeBundle,
            events = GameArchiveTransferService.Companion::accepts,
        )
    }
    private val localBackupRepositories by lazy {
        FileBackupRepositories(appContext.noBackupFilesDir.toPath().resolve("local_backup/repository"))
    }
    private val tasks by lazy {
        CurrentAccountTransferTaskRepository(
            accounts = archiveScopeStore,
            tokenSource = ::scopeBundle,
            authorizationPresent = { winnsSessions.currentBearerToken() != null },
            localRepositories = localBackupRepositories,
        )
    }
    private val localTaskController by lazy { GameArchiveTaskController(tasks) }
    private val ossSaveBridge by lazy { OssCloudSaveAppBridge.fromAppConfiguration(appContext) }
    private val ossSaveOperations by lazy { OssSaveOperationStore(appContext) }
    private val ossSavePathPolicy by lazy { AppPrivateSavePlanPolicy(appContext) }
    private val ossSaveInstallationRoots by lazy { CaltaniaArchiveTargetResolver(appContext) }
    private val ossSaveProfiles by lazy {
        OssSaveProfileInspector(
            catalog = catalog,
            identities = runtime,
            resolver = CaltaniaSaveLocationResolver(appContext),
            canonicalIdentityPort = CaltaniaShortcutCanonicalGameIdentityPort(appContext),
            pathResolutions = ossSavePathPolicy::resolve,
            installationRoots = { target -> ossSaveInstallationRoots.verifiedRoot(target) },
        )
    }
    private val ossSaveExecutor by lazy {
        // Null when the app configuration yields no OSS bridge, so OSS save execution is then
        // unavailable.
        ossSaveBridge?.let {
            OssCloudSaveExecutor(appContext, ossSaveProfiles, it, winnsSessions, ossSaveOperations)
        }
    }
    private val baiduDriveClient by lazy {
        BaiduDriveClient(
            policy = BaiduApplicationPolicy(
                productRoot = "/apps/WinNS",
                writableChecksums = true,
                exactContent = true,
                authenticatedDelete = true,
            ),
            transport = HttpUrlConnectionBaiduTransport(diagnosticsEnabled = true) { event ->
                Log.i(
                    "WinNsBaiduHttpTiming",
                    "operation=${event.operation} durationMs=${event.elapsedMillis} " +
                        "status=${event.httpStatus} failure=${event.failureType} headersMs=${event.headersMillis}",
                )
            },
            tokens = baiduTokens,
        )
    }
    private val baiduUserFileCoordinator by lazy {
        WinNsBaiduUserFileCoordinator(appContext, baiduDriveClient, paidBaiduAccessTokenLeases, catalog)
    }
    private val inspectionMutex = Mutex()
    /**
     * Volatile because the account refresher clears it without taking inspectionMutex, and readers
     * must see that clear.
     */
    @Volatile private var lastInspectionCache: Pair<BackupSnapshot, ArchiveServiceDiff>? = null
    @Volatile private var lastInspectionCompletedAt: Long = 0L
    private val listedArchiveScopes = ConcurrentHashMap<com.caltania.winns.backup.archive.GameArchiveScopeKey, Path>()
    private val ambiguousArchiveListings = ConcurrentHashMap.newKeySet<com.caltania.winns.backup.archive.GameArchiveScopeKey>()
    private val scopeBundles = LinkedHashMap<com.caltania.winns.backup.archive.GameArchiveScopeKey, ArchiveScopeBundle>()

    // Maps a failed cloud membership check to the issue shown to the user; null when cloud use is allowed.
    private suspend fun membershipIssue(): BackupIssue? {
        try {
            cloudMembership.requireCloud(true)
            return null
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: MembershipException) {
            // A missing session and a changed account both ask for a WinNS login; any unrecognised
            // code falls back to MEMBERSHIP_UNAVAILABLE.
            return when (failure.code) {
                "AUTH_REQUIRED", "ACCOUNT_CHANGED" -> BackupIssue.WINNS_LOGIN_REQUIRED
                "MEMBERSHIP_REQUIRED" -> BackupIssue.MEMBERSHIP_REQUIRED
                else -> BackupIssue.MEMBERSHIP_UNAVAILABLE
            }
        } catch (e: Exception) {
            // Any other failure during the check is reported as unavailable, never as a login or
            // membership prompt.
            return BackupIssue.MEMBERSHIP_UNAVAILABLE
        }
    }
}
