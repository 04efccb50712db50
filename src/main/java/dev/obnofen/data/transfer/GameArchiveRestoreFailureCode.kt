/*
 * Restore failure reasons; PROVIDER, TRANSFER and MATERIALIZATION each require matching detail in
 * GameArchiveRestoreFailure.
 */
package dev.obnofen.data.transfer

enum class GameArchiveRestoreFailureCode {
    INVALID_REQUEST,
    INVALID_CAPABILITY,
    VERSION_NOT_IN_INDEX,
    PROVIDER_STATE_CHANGED,
    PROVIDER,
    TRANSFER,
    METADATA_INVALID,
    OBJECT_MISSING,
    MATERIALIZATION,
    COMMIT_NOT_AUTHORIZED,
}
