package com.caltania.winns.backup

import com.caltania.BuildConfig
import com.caltania.winns.backup.archive.GameArchiveRestoreDestinationOptionsResult
import com.caltania.winns.backup.archive.GameArchiveTaskPreparationResult
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduDriveClient
import dev.obnofen.data.cloudauth.BaiduAccessTokenLeaseManager
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import dev.obnofen.feature.backup.GameArchiveRestoreDestinationUi
import dev.obnofen.feature.backup.GameArchiveRestoreDestinationsReadResult

class WinNsBackupServices(
) : BackupServices {
    /**
     * Returns null in release builds, when inspection yields no connection, or when there is no
     * lease manager. Otherwise it returns whatever the block returns.
     */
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
        // Fails with IllegalArgumentException when the acquired lease belongs to a different
        // account than the inspected scope, so the block never gets a token for another account's
        // scope.
        require(lease.accountOpaqueId == connection.scope.accountOpaqueId)
        return block(
            connection.provider,
            connection.scope,
            baiduDriveClient,
            leases,
            lease,
        )
    }

    override suspend fun readGameArchiveRestoreDestinations(
        restoreRequestId: String,
    ): GameArchiveRestoreDestinationsReadResult {
        // Without a current scope bundle the coordinator is not asked and the result is
        // Unavailable.
        val bundle = currentScopeBundleForCache()
            ?: return GameArchiveRestoreDestinationsReadResult.Unavailable
        return when (
            val result = bundle.coordinator.readRestoreDestinationOptions(restoreRequestId)
        ) {
            is GameArchiveRestoreDestinationOptionsResult.Loaded -> {
                // Options map one-to-one in their original order. An empty option list still
                // yields Loaded, not Unavailable.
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

    override suspend fun requestGameArchiveDownloadTo(
        snapshotId: String,
        destinationNsAppId: String,
        destinationSelectionId: String?,
    ): com.caltania.winns.backup.contract.NsGameArchiveRestoreTaskDetailLookupResult? =
        schedule(prepareGameArchiveRestoreTask(snapshotId, destinationNsAppId, destinationSelectionId))

    private suspend fun prepareGameArchiveRestoreTaskLocked(
        snapshotId: String,
        destinationNsAppId: String,
        destinationSelectionId: String?,
    ): GameArchiveTaskPreparationResult {
        // The membership check runs before any archive access inspection, so a membership issue is
        // reported in preference to an access issue.
        membershipIssue()?.let { return GameArchiveTaskPreparationResult.Rejected(it) }
        val inspection = inspectBaiduArchiveAccess(
            appKeyPresent = "YOUR_BAIDU_APP_KEY".isNotBlank(),
        )
        // When inspection gives no connection and no issue, the rejection falls back to
        // GAME_ARCHIVE_TRANSFER_UNAVAILABLE.
        val connection = inspection.connection
            ?: return GameArchiveTaskPreparationResult.Rejected(
                inspection.issue ?: BackupIssue.GAME_ARCHIVE_TRANSFER_UNAVAILABLE,
            )
        return connection.bundle.coordinator.prepareGameArchiveRestore(
            provider = paidProvider(connection.provider),
            scope = connection.scope,
            snapshotId = snapshotId,
            destinationNsAppId = destinationNsAppId,
            destinationSelectionId = destinationSelectionId,
        )
    }

}
