package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.save.SaveBlobByteSource
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadCredentials

internal class AliyunOssSaveTransferClient(
    private val ossClient: RestrictedPutTaskOssClient,
    private val temporaryFiles: TemporarySaveTransferFileFactory,
    @Suppress("UnusedPrivateMember")
    private val clock: java.time.Clock,
) {
    /**
     * Uploads each allowed object in order and stops at the first failure.
     */
    suspend fun uploadAll(
        credentials: SaveUploadCredentials,
        sources: Map<SaveObjectReservationId, SaveBlobByteSource>,
    ): OssSaveUploadBatchResult {
        // Upload order follows the credentials' allowed objects, not the map's iteration order.
        val orderedIds = credentials.allowedObjects.map { SaveObjectReservationId(it.reservationId) }
        // Sources must match the allowed objects exactly, with none missing and none extra, or
        // nothing is uploaded.
        if (sources.keys != orderedIds.toSet()) {
            // When nothing is missing the mismatch comes from an extra source key, so the first
            // allowed id is reported instead.
            val failedId = orderedIds.firstOrNull { it !in sources } ?: orderedIds.first()
            return OssSaveUploadBatchResult.Partial(
                completed = emptyList(),
                failedReservation = failedId.value,
                failure = OssSaveTransferFailure(
                    OssSaveTransferFailureCode.INVALID_CAPABILITY,
                    false,
                    1,
                ),
            )
        }
        val completed = mutableListOf<OssCompletedObject>()
        for (id in orderedIds) {
            // The key check above guarantees every id has a source.
            val source = sources.getValue(id)
            when (val result = uploadObject(credentials, id.value, source)) {
                is OssSaveUploadResult.Uploaded -> completed += result.claim
                is OssSaveUploadResult.Failed -> return OssSaveUploadBatchResult.Partial(
                    completed = completed.toList(),
                    failedReservation = id.value,
                    failure = result.failure,
                )
            }
        }
        return OssSaveUploadBatchResult.Uploaded(completed.toList())
    }

}
