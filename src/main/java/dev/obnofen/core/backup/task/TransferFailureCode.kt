/*
 * Classifies why a transfer failed, each code saying whether a retry may be allowed at all.
 */
package dev.obnofen.core.backup.task

/**
 * Five codes allow a possible retry: IO, PROVIDER_RETRYABLE, AUTHORIZATION_REQUIRED,
 * SPACE_REQUIRED and CLOUD_SPACE_REQUIRED; all others rule it out.
 */
enum class TransferFailureCode(val retryMayBeAllowed: Boolean) {
    IO(retryMayBeAllowed = true),
    PROVIDER_RETRYABLE(retryMayBeAllowed = true),
    AUTHORIZATION_REQUIRED(retryMayBeAllowed = true),
    SPACE_REQUIRED(retryMayBeAllowed = true),
    SOURCE_CHANGED(retryMayBeAllowed = false),
    GAME_RUNNING(retryMayBeAllowed = false),
    INTEGRITY_FAILED(retryMayBeAllowed = false),
    UNSUPPORTED_FORMAT(retryMayBeAllowed = false),
    OWNERSHIP_UNCONFIRMED(retryMayBeAllowed = false),
    INTERNAL(retryMayBeAllowed = false),
    LAUNCH_BINDING_REQUIRED(retryMayBeAllowed = false),
    LOCAL_RELEASE_INCOMPLETE(retryMayBeAllowed = false),
    CLOUD_SPACE_REQUIRED(retryMayBeAllowed = true),
}
