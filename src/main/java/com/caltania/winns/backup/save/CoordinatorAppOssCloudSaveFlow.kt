package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveDownloadTicket
import dev.obnofen.data.saveclient.SaveObjectId
import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveoss.OssCloudSaveCoordinator

/**
 * Both operations pass unchanged to the coordinator. This class adds no checks of its own.
 */
private class CoordinatorAppOssCloudSaveFlow(
    private val coordinator: OssCloudSaveCoordinator,
) : AppOssCloudSaveFlow {
    override suspend fun uploadAndFinalize(
        intent: SaveUploadIntent,
        sources: Map<SaveObjectId, AppPrivateVerifiedOssObject>,
    ): CommitSuccess = coordinator.uploadAndFinalize(intent, sources)

    override suspend fun downloadAndVerify(
        ticket: SaveDownloadTicket,
        targetFor: (SaveObjectReference) -> AppPrivateOssDownloadTarget,
    ): VerifiedOssSaveSet = coordinator.downloadAndVerify(ticket, targetFor)
}
