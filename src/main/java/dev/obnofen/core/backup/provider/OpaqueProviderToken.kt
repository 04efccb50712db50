/*
 * Wraps a non-blank provider token of at most 4096 characters with no control characters; toString
 * prints a fixed placeholder, not the value.
 */
package dev.obnofen.core.backup.provider

@JvmInline
value class OpaqueProviderToken(val value: String) {
    init {
        require(value.isNotBlank() && value.length <= 4096) { "Invalid provider token" }
        require(value.none(Char::isISOControl)) { "Provider token contains control characters" }
    }
    override fun toString(): String = "<opaque-provider-token>"

    private companion object
}
