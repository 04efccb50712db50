/*
 * Lists the ways a provider operation can fail. The flag marks only rate limiting, transient I/O
 * and service unavailability as cases where a retry may be allowed; uncertain remote state is not
 * one of them.
 */
package dev.obnofen.core.backup.provider

enum class ProviderFailureCode(val retryMayBeAllowed: Boolean) {
    UNSUPPORTED_CAPABILITY(false),
    PROVIDER_DISABLED(false),
    AUTHORIZATION_REQUIRED(false),
    ACCOUNT_MISMATCH(false),
    DESTRUCTIVE_AUTHORIZATION_REJECTED(false),
    NOT_FOUND(false),
    CONFLICT(false),
    QUOTA_EXCEEDED(false),
    INTEGRITY_FAILED(false),
    INVALID_PROVIDER_RESPONSE(false),
    RATE_LIMITED(true),
    TRANSIENT_IO(true),
    SERVICE_UNAVAILABLE(true),
    REMOTE_STATE_UNCERTAIN(false)
}
