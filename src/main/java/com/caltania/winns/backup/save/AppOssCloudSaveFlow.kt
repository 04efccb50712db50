/*
 * Declares two suspending cloud-save operations: a download that takes a ticket plus a callback
 * mapping each SaveDownloadObject to a resumable target or null, and an upload that takes an
 * intent with byte sources keyed by reservation id.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.save.SaveBlobByteSource
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveDownloadTicket
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveoss.OssCloudSaveDownloadFlowResult
import dev.obnofen.data.saveoss.OssCloudSaveUploadFlowResult
import dev.obnofen.data.saveoss.OssResumableDownloadTarget

internal interface AppOssCloudSaveFlow {
    suspend fun downloadAndVerify(ticket: SaveDownloadTicket, block: (SaveDownloadObject) -> OssResumableDownloadTarget?): OssCloudSaveDownloadFlowResult

    suspend fun uploadAndFinalize(request: SaveUploadIntent, files: Map<SaveObjectReservationId, SaveBlobByteSource>): OssCloudSaveUploadFlowResult
}
