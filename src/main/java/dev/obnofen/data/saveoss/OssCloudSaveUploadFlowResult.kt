/*
 * Models how a cloud save upload flow ends: completed with its intent, stopped by a partial
 * transfer batch, rejected by the server, or failed at finalize after objects were already
 * uploaded.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.data.saveclient.FinalizeSaveObjectClaim
import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveclient.SaveVaultFailure

internal sealed interface OssCloudSaveUploadFlowResult {
    data class Completed(
        val intent: SaveUploadIntent,
    ) : OssCloudSaveUploadFlowResult

    data class TransferFailed(
        val result: OssSaveUploadBatchResult.Partial,
    ) : OssCloudSaveUploadFlowResult

    data class ServerFailed(
        val failure: SaveVaultFailure,
    ) : OssCloudSaveUploadFlowResult

    data class FinalizeFailed(
        val uploadedClaims: List<FinalizeSaveObjectClaim>,
        val failure: SaveVaultFailure,
    ) : OssCloudSaveUploadFlowResult {
        init {
            // A finalize failure needs at least one uploaded claim; an empty list throws
            // IllegalArgumentException.
            require(uploadedClaims.isNotEmpty())
        }
    }
}
