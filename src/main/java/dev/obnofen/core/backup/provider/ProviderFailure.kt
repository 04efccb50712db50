/*
 * Describes a failed provider call; init rejects details that don't fit the code, and retryable
 * defaults to code.retryMayBeAllowed and can be true only when that is true.
 */
package dev.obnofen.core.backup.provider

data class ProviderFailure(
    val code: ProviderFailureCode,
    val retryable: Boolean = code.retryMayBeAllowed,
    private val retryAfterEpochMillis: Long? = null,
    private val unsupportedCapability: ArchiveProviderCapability? = null,
    val remoteMutationMayHaveOccurred: Boolean = false,
) {
    init {
        require(!retryable || code.retryMayBeAllowed) { "This provider failure cannot be retryable" }
        // Retry-after, when set, must be non-negative and is allowed only with RATE_LIMITED
        // failures.
        require(retryAfterEpochMillis == null || retryAfterEpochMillis >= 0) {
            "Provider retry timestamp cannot be negative"
        }
        require(code == ProviderFailureCode.RATE_LIMITED || retryAfterEpochMillis == null) {
            "Only rate limiting may declare a retry-after timestamp"
        }
        // A capability is given exactly when the code is UNSUPPORTED_CAPABILITY.
        require((code == ProviderFailureCode.UNSUPPORTED_CAPABILITY) == (unsupportedCapability != null)) {
            "Unsupported capability details do not match the provider failure code"
        }
        // A possible remote mutation may be flagged only for REMOTE_STATE_UNCERTAIN.
        require(!remoteMutationMayHaveOccurred || code == ProviderFailureCode.REMOTE_STATE_UNCERTAIN) {
            "Only an uncertain remote-state failure may report a possible mutation"
        }
    }
}
