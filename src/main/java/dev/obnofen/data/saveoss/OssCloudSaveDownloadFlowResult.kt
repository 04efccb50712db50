/*
 * Outcomes of a download run: Completed holds the verified result for each object id, and
 * TransferFailed holds the results finished before the failure, the failing id and its failure.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.data.saveclient.SaveObjectId

internal sealed interface OssCloudSaveDownloadFlowResult {
    data class Completed(
        val objects: Map<SaveObjectId, OssSaveDownloadResult>,
    ) : OssCloudSaveDownloadFlowResult {
        init {
            // An empty map throws IllegalArgumentException, so Completed always has at least one
            // object.
            require(objects.isNotEmpty())
        }
    }

    data class TransferFailed(
        private val completedObjects: Map<SaveObjectId, OssSaveDownloadResult>,
        private val failedObjectId: SaveObjectId,
        val failure: OssSaveDownloadResult.Failed,
    ) : OssCloudSaveDownloadFlowResult
}
