/*
 * Runs cloud save transfers by combining two collaborators: api issues upload credentials and
 * finalizes intents, and transfers moves the object bytes. An upload goes credentials, then upload
 * of every source, then finalize with the returned claims, and each stage's failure returns its
 * own result type and skips the later stages. finalizeUploaded can also be called on its own with
 * claims gathered earlier. A download handles the ticket's objects one at a time in order, stops
 * at the first failure and reports the objects already verified.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.save.SaveBlobByteSource

import dev.obnofen.data.saveclient.FinalizeSaveObjectClaim
import dev.obnofen.data.saveclient.FinalizeSaveUploadIntentRequest
import dev.obnofen.data.saveclient.SaveDownloadObject
import dev.obnofen.data.saveclient.SaveDownloadTicket
import dev.obnofen.data.saveclient.SaveObjectId
import dev.obnofen.data.saveclient.SaveObjectReservationId
import dev.obnofen.data.saveclient.SaveUploadIntent
import dev.obnofen.data.saveclient.SaveVaultApi
import dev.obnofen.data.saveclient.SaveVaultResult

internal class OssCloudSaveCoordinator(
    private val api: SaveVaultApi,
    private val transfers: AliyunOssSaveTransferClient,
) {
    suspend fun uploadAndFinalize(
        intent: SaveUploadIntent,
        sources: Map<SaveObjectReservationId, SaveBlobByteSource>,
    ): OssCloudSaveUploadFlowResult {
        // Credentials come first, so a server failure returns ServerFailed before any bytes are
        // sent.
        val credentials = when (val issued = api.uploadCredentials(intent)) {
            is SaveVaultResult.Success -> issued.value
            is SaveVaultResult.Failure -> return OssCloudSaveUploadFlowResult.ServerFailed(issued.failure)
        }
        // A Partial batch returns TransferFailed carrying the whole batch result, so finalize
        // never runs on an incomplete set.
        val uploadedClaims = when (val upload = transfers.uploadAll(credentials, sources)) {
            is OssSaveUploadBatchResult.Uploaded -> upload.claims
            is OssSaveUploadBatchResult.Partial ->
                return OssCloudSaveUploadFlowResult.TransferFailed(upload)
        }
        return finalizeUploaded(intent, uploadedClaims)
    }

    suspend fun finalizeUploaded(
        intent: SaveUploadIntent,
        uploadedClaims: List<FinalizeSaveObjectClaim>,
    ): OssCloudSaveUploadFlowResult {
        // Reservation ids are compared as sets, so order and duplicates are ignored but a missing
        // or extra id throws IllegalArgumentException; for an intent {A, B}, claims [A, A, B] pass
        // and [A] fails.
        require(uploadedClaims.isNotEmpty() && uploadedClaims.map { it.reservationId }.toSet() == intent.objects.map { it.reservationId }.toSet()) {
            "Finalize claims must exactly match the upload intent"
        }
        // On failure the claims are copied into FinalizeFailed, so the caller still holds what was
        // uploaded.
        return when (val finalized = api.finalizeUploadIntent(
            intent,
            FinalizeSaveUploadIntentRequest(uploadedClaims),
        )) {
            is SaveVaultResult.Success -> OssCloudSaveUploadFlowResult.Completed(finalized.value)
            is SaveVaultResult.Failure -> OssCloudSaveUploadFlowResult.FinalizeFailed(uploadedClaims.toList(), finalized.failure)
        }
    }

    suspend fun downloadAndVerify(
        ticket: SaveDownloadTicket,
        targetFor: (SaveDownloadObject) -> OssResumableDownloadTarget?,
    ): OssCloudSaveDownloadFlowResult {
        // Insertion order keeps verified results in ticket order; a repeated objectId overwrites
        // its earlier entry.
        val completed = LinkedHashMap<SaveObjectId, OssSaveDownloadResult>()
        for (remote in ticket.objects) {
            // When no target is available, the result is a non-retryable LOCAL_IO failure with one
            // attempt and zero resumable bytes, and transfers is never called.
            val target = targetFor(remote) ?: return OssCloudSaveDownloadFlowResult.TransferFailed(
                completedObjects = completed.toMap(),
                failedObjectId = remote.objectId,
                failure = OssSaveDownloadResult.Failed(
                    failure = OssSaveTransferFailure(
                        code = OssSaveTransferFailureCode.LOCAL_IO,
                        retryable = false,
                        attempts = 1,
                    ),
                    resumableBytes = 0,
                ),
            )
            when (val result = transfers.downloadObject(ticket, remote, target)) {
                is OssSaveDownloadResult.Verified -> completed[remote.objectId] = result
                is OssSaveDownloadResult.Failed ->
                    return OssCloudSaveDownloadFlowResult.TransferFailed(
                        completedObjects = completed.toMap(),
                        failedObjectId = remote.objectId,
                        failure = result,
                    )
            }
        }
        // A ticket with no objects leaves the map empty, and Completed's init then throws
        // IllegalArgumentException.
        return OssCloudSaveDownloadFlowResult.Completed(completed.toMap())
    }
}
