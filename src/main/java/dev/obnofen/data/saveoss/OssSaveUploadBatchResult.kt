/*
 * Reports a batch upload as fully uploaded with its claims, or as partial, with the claims
 * finished before one reservation failed and that failure.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.data.saveclient.FinalizeSaveObjectClaim
import dev.obnofen.data.saveclient.SaveObjectReservationId

internal sealed interface OssSaveUploadBatchResult {
    data class Uploaded(
        val claims: List<FinalizeSaveObjectClaim>,
    ) : OssSaveUploadBatchResult {
        init {
            require(claims.isNotEmpty())
            // Each reservation id may appear once; two claims for the same reservation throw
            // IllegalArgumentException.
            require(claims.map { it.reservationId }.distinct().size == claims.size)
        }
    }

    data class Partial(
        val completedClaims: List<FinalizeSaveObjectClaim>,
        val failedReservationId: SaveObjectReservationId,
        val failure: OssSaveTransferFailure,
    ) : OssSaveUploadBatchResult
}
