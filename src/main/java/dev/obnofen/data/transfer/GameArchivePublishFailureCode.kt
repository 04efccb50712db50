/*
 * Failure codes for archive publishing; only TRANSFER requires a transferFailure.
 */
package dev.obnofen.data.transfer

enum class GameArchivePublishFailureCode {
    INVALID_REQUEST,
    SOURCE_MISSING,
    TRANSFER,
    COMMIT_NOT_AUTHORIZED,
}
