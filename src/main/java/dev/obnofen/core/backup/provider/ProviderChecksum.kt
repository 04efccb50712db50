/*
 * Holds a provider checksum whose hex must be exactly the algorithm's length, using only 0-9 and
 * a-f; MD5 needs 32 characters, and uppercase throws.
 */
package dev.obnofen.core.backup.provider

data class ProviderChecksum(
    val algorithm: ProviderChecksumAlgorithm,
    val lowercaseHex: String,
) {
    init {
        require(
            lowercaseHex.length == algorithm.lowercaseHexCharacters &&
                lowercaseHex.all { it in '0'..'9' || it in 'a'..'f' },
        ) { "Provider checksum must use the algorithm's strict lowercase hexadecimal form" }
    }
}
