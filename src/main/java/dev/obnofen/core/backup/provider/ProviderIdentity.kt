/*
 * Rejects opaque text that is blank, longer than the given limit, or contains ISO control
 * characters.
 */
package dev.obnofen.core.backup.provider

fun requireOpaqueText(label: String, value: String, maximumCharacters: Int) {
    // Length counts UTF-16 code units, so a surrogate pair uses two of the limit.
    require(value.isNotBlank() && value.length <= maximumCharacters) { "$label is invalid" }
    require(value.none(Char::isISOControl)) { "$label contains control characters" }
}
