package dev.obnofen.data.saveoss

import dev.obnofen.data.saveclient.FinalizeSaveObjectClaim
import dev.obnofen.data.saveclient.SaveObjectReservationId

internal sealed interface OssSaveUploadBatchResult {
    data class Uploaded(
        val claims: List<FinalizeSaveObjectClaim>,
    ) : OssSaveUploadBatchResult {
        init {
            require(claims.isNotEmpty())
            // Each reservation may appear once; two claims for one reservation throw.
            require(claims.map { it.reservationId }.distinct().size == claims.size)
        }
    }

    /**
     * The private constructor means instances are built only inside this class.
     */
    data class Partial private constructor(
        val completedClaims: List<FinalizeSaveObjectClaim>,
        val failedReservationId: SaveObjectReservationId,
        val failure: OssSaveTransferFailure,
    ) : OssSaveUploadBatchResult
}
