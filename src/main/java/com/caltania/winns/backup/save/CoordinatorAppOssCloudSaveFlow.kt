/*
 * Implements AppOssCloudSaveFlow as a thin adapter that forwards both calls, with unchanged
 * arguments, to the injected OssCloudSaveCoordinator and returns its results as they are.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.save.SaveBlobByteSource
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveDownloadTicket
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveoss.OssCloudSaveCoordinator
import dev.obnofen.data.saveoss.OssCloudSaveDownloadFlowResult
import dev.obnofen.data.saveoss.OssCloudSaveUploadFlowResult
import dev.obnofen.data.saveoss.OssResumableDownloadTarget

internal class CoordinatorAppOssCloudSaveFlow(
    private val coordinator: OssCloudSaveCoordinator,
) : AppOssCloudSaveFlow {
    override suspend fun uploadAndFinalize(
        request: SaveUploadIntent,
        files: Map<SaveObjectReservationId, SaveBlobByteSource>,
    ): OssCloudSaveUploadFlowResult = coordinator.uploadAndFinalize(request, files)

    /**
     * The block maps each download object to a resumable target or null; this class adds no checks
     * of its own, so how the block is called is up to the coordinator.
     */
    override suspend fun downloadAndVerify(
        ticket: SaveDownloadTicket,
        block: (SaveDownloadObject) -> OssResumableDownloadTarget?,
    ): OssCloudSaveDownloadFlowResult = coordinator.downloadAndVerify(ticket, block)
}
