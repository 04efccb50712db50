/*
 * Pairs a request id with an idempotency key that is checked against a fixed pattern on
 * construction.
 */
package dev.obnofen.core.backup.provider

data class ProviderRequestContext(
    val requestId: ProviderRequestId,
    val idempotencyKey: String
) {
    init {
        require(IDEMPOTENCY_PATTERN.matches(idempotencyKey)) { "Invalid provider idempotency key" }
    }

    /**
     * One leading letter or digit plus 7 to 191 more characters allows keys of 8 to 192
     * characters, so a 7-character key fails.
     */
    private companion object { val IDEMPOTENCY_PATTERN = Regex("[A-Za-z0-9][A-Za-z0-9._:-]{7,191}") }
}
