/*
 * Wraps an unchanged token string, accepting only non-blank text of at most 4096 characters with
 * no ISO control characters.
 */
package dev.obnofen.data.save.authorization

@JvmInline
value class OpaqueSaveAuthorizationToken(internal val value: String) {
    init {
        require(value.isNotBlank() && value.length <= 4096 && value.none(Char::isISOControl)) {
            "Save authorization token is invalid"
        }
    }
}
