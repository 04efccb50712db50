/*
 * Describes why a transfer stopped, after how many attempts, with an optional HTTP status and
 * whether the remote object may have changed.
 */
package dev.obnofen.data.saveoss

internal data class OssSaveTransferFailure(
    val code: OssSaveTransferFailureCode,
    val retryable: Boolean,
    val attempts: Int,
    val httpStatus: Int? = null,
    val remoteMutationMayHaveOccurred: Boolean = false,
) {
    init {
        require(attempts >= 1)
        require(httpStatus == null || httpStatus in 100..599)
        // Only these four codes may be marked retryable; a retryable INTEGRITY_MISMATCH, for
        // example, throws IllegalArgumentException.
        require(
            !retryable || code in setOf(
                OssSaveTransferFailureCode.TRANSPORT_FAILED,
                OssSaveTransferFailureCode.REMOTE_STATE_UNCERTAIN,
                OssSaveTransferFailureCode.HTTP_ERROR,
                OssSaveTransferFailureCode.LOCAL_IO,
            ),
        )
    }
}
