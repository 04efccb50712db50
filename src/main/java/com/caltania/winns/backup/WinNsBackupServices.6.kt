package com.caltania.winns.backup

import android.util.Log
import com.caltania.winns.backup.save.mapOssSaveConnectionState
import dev.obnofen.data.cloudauth.BaiduBrokerResult
import dev.obnofen.data.cloudauth.WinnsAccountState
import dev.obnofen.feature.backup.ArchiveLibraryReadResult
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.WinnsAccountStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

class WinNsBackupServices : BackupServices {

    /**
     * 并行读取 WinNS 账号、百度访问与云存档配置状态，汇总为备份能力。
     */
    override suspend fun readCapabilities() = coroutineScope {
        val appKeyPresent = "YOUR_BAIDU_PAN_APP_KEY".isNotBlank()
        val localAccount = getWinnsSessions().currentAccountState()
        // The three reads run concurrently. If one fails, coroutineScope cancels the others and
        // rethrows.
        val winnsDeferred = async { refreshAccountState(localAccount) }
        val baiduDeferred =
            async { inspectBaiduAccessForCapabilities(appKeyPresent) }
        val saveProfilesDeferred = async { loadSaveProfiles() }
        val winns = winnsDeferred.await()
        val baidu = baiduDeferred.await()
        val saveProfiles = saveProfilesDeferred.await()
        if (winns.status != WinnsAccountStatus.SIGNED_IN) {
            return@coroutineScope initialBackupCapabilities(appKeyPresent).copy(
                winns,
                baidu.connectionState,
                mapOssSaveConnectionState(
                    winns.status,
                    null,
                    saveProfiles,
                    getOssSaveExecutor() != null
                ),
                true
            )
        }
        // The service inspection runs only for a signed-in account. Otherwise null is passed, and
        // the OSS save state comes from the status, profiles and executor alone.
        val ossSaveResult = getOssSaveBridge()?.inspectService()
        initialBackupCapabilities(appKeyPresent).copy(
            winns,
            baidu.connectionState,
            mapOssSaveConnectionState(
                winns.status,
                ossSaveResult,
                saveProfiles,
                getOssSaveExecutor() != null
            ),
            true
        )
    }

    fun currentAccountState(): WinnsAccountState.SignedIn? = getWinnsSessions().currentAccountState()

    /**
     * Null means there is no broker client or the check failed. It is kept apart from false, which
     * means not connected.
     */
    suspend fun baiduConnectionForDiscovery(): Boolean? =
        when (val discoveryResult = getBrokerClient()?.inspectCapability()) {
            is BaiduBrokerResult.Success -> discoveryResult.value.connected
            else -> null
        }

    private suspend fun readGameArchivesLocked(): ArchiveLibraryReadResult {
        val inspectionStartedNanos = System.nanoTime()
        val appKeyPresent = "YOUR_BAIDU_PAN_APP_KEY".isNotBlank()
        val inspection = try {
            inspectBaiduArchiveAccess(appKeyPresent)
        } finally {
            // Runs in finally, so the duration is logged even when inspection throws. Integer
            // division truncates: 2,600,000 ns logs as 2 ms.
            Log.i(
                "WinNsArchiveTransfer",
                "catalog stage=access_inspection durationMs=${(System.nanoTime() - inspectionStartedNanos) / 1000000}"
            )
        }
        // 无百度连接时退回本地缓存的档案列表
        val connection1 = inspection.connection
            ?: return readCachedGameArchivesLocked()
        val result = connection1.bundle.coordinator.readCloudLibrary(
            connection1.provider,
            connection1.scope
        )
        val signedIn = getWinnsSessions().currentAccountState()
        val userId = signedIn?.userId
        // The list is cached only when signed in, under a key of user and scope, so one account's
        // list is never stored for another.
        if (userId != null) {
            rememberArchiveList(
                result,
                accountBoundArchiveScopeKey(userId, connection1.scope)
            )
        }
        return result
    }

}
