/*
 * Outcomes of resuming a cloud upload: service unavailable, request rejected, intent still pending
 * remotely, or a result from the upload flow itself.
 */
package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveoss.OssCloudSaveUploadFlowResult

internal sealed interface OssCloudSaveAppUploadResult {
    data class Unavailable(val availability: OssCloudSaveAvailability.Unavailable) :
        OssCloudSaveAppUploadResult

    data class Rejected(private val reason: OssCloudSaveRequestRejection) : OssCloudSaveAppUploadResult

    data class RemotePending(private val intent: SaveUploadIntent) : OssCloudSaveAppUploadResult

    data class Flow(val result: OssCloudSaveUploadFlowResult) : OssCloudSaveAppUploadResult
}
