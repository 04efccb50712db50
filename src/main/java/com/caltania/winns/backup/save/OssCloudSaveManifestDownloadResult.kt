/*
 * Outcomes of fetching a remote snapshot into app-private staging. Only Staged carries a download
 * ready to publish; the executor defers Unavailable and retryable transfer failures, routes
 * ServerFailed by its failure, and fails Rejected and LocalStorageFailed terminally.
 */
package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveVaultFailure
import dev.obnofen.data.saveoss.OssCloudSaveDownloadFlowResult

internal sealed interface OssCloudSaveManifestDownloadResult {
    data class Staged(val download: AppPrivateManifestBoundOssDownload) :
        OssCloudSaveManifestDownloadResult

    data object LocalStorageFailed : OssCloudSaveManifestDownloadResult

    data class Unavailable(val availability: OssCloudSaveAvailability.Unavailable) :
        OssCloudSaveManifestDownloadResult

    data class Rejected(private val reason: OssCloudSaveRequestRejection) :
        OssCloudSaveManifestDownloadResult

    data class TransferFailed(val result: OssCloudSaveDownloadFlowResult) :
        OssCloudSaveManifestDownloadResult

    data class ServerFailed(val failure: SaveVaultFailure) : OssCloudSaveManifestDownloadResult
}
