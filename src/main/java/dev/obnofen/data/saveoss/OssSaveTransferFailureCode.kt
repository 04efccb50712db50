/*
 * Lists transfer failure reasons; OssSaveTransferFailure lets only TRANSPORT_FAILED,
 * REMOTE_STATE_UNCERTAIN, HTTP_ERROR and LOCAL_IO be retryable.
 */
package dev.obnofen.data.saveoss

internal enum class OssSaveTransferFailureCode {
    INVALID_CAPABILITY,
    EXPIRED_CAPABILITY,
    UNTRUSTED_ENDPOINT,
    SOURCE_CHANGED,
    TRANSPORT_FAILED,
    REMOTE_STATE_UNCERTAIN,
    REDIRECT_REJECTED,
    HTTP_ERROR,
    INVALID_RESPONSE,
    RANGE_MISMATCH,
    INTEGRITY_MISMATCH,
    LOCAL_IO,
}
