/*
 * Describes a multipart upload the provider has already precreated: an opaque token, the total
 * number of parts, and the part numbers still to be sent, all checked when the session is built.
 */
package dev.obnofen.core.backup.provider

data class ArchivePrecreateSession(
    val uploadToken: OpaqueProviderToken,
    val totalPartCount: Int,
    val requiredPartNumbers: List<Int>,
) {
    init {
        require(totalPartCount > 0) { "Precreated upload must contain at least one part" }
        require(requiredPartNumbers.all { it in 0 until totalPartCount }) {
            "Required part number is outside the precreated upload"
        }
        // Together with the duplicate check below, this makes the list strictly increasing, so
        // with four parts [0, 2, 3] is accepted while [3, 0] or [0, 0] throws.
        require(requiredPartNumbers == requiredPartNumbers.sorted()) {
            "Required part numbers must be in canonical order"
        }
        require(requiredPartNumbers.distinct().size == requiredPartNumbers.size) {
            "Required part numbers contain duplicates"
        }
    }
}
