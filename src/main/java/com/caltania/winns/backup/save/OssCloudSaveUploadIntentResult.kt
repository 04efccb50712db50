/*
 * Models the four outcomes of asking for an upload intent: a created intent, a local request
 * rejection, a server failure, or service unavailability carrying its availability details.
 */
package com.caltania.winns.backup.save

import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveclient.SaveVaultFailure

internal sealed interface OssCloudSaveUploadIntentResult {
    data class Created(val intent: SaveUploadIntent) : OssCloudSaveUploadIntentResult
    data class Rejected(private val reason: OssCloudSaveRequestRejection) : OssCloudSaveUploadIntentResult
    data class ServerFailed(val failure: SaveVaultFailure) : OssCloudSaveUploadIntentResult
    data class Unavailable(val availability: OssCloudSaveAvailability.Unavailable) : OssCloudSaveUploadIntentResult
}
