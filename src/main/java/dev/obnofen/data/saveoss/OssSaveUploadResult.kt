/*
 * Reports one object's upload as its finalize claim with an attempt count of at least one, or as a
 * transfer failure.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.data.saveclient.FinalizeSaveObjectClaim

internal sealed interface OssSaveUploadResult {
    data class Uploaded(
        val claim: FinalizeSaveObjectClaim,
        val attempts: Int,
    ) : OssSaveUploadResult {
        init {
            require(attempts >= 1)
        }
    }

    data class Failed(
        val failure: OssSaveTransferFailure,
    ) : OssSaveUploadResult
}
