/*
 * Describes one archive part by number, size, SHA-256 digest and provider checksums, and rejects
 * inconsistent values when it is built.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.Sha256Digest

data class ArchivePartDescriptor internal constructor(
    val partNumber: Int,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
    val providerChecksums: Map<ProviderChecksumAlgorithm, ProviderChecksum>
) {
    init {
        require(partNumber >= 0) { "Archive part number cannot be negative" }
        require(sizeBytes > 0) { "Archive part size must be positive" }
        // Each entry must be keyed by its own checksum's algorithm, so a lookup by algorithm
        // returns a matching record; an empty map passes.
        require(
            providerChecksums.all { (algorithm, checksum) ->
                checksum.algorithm == algorithm
            }
        ) { "Provider checksum map key does not match its record" }
    }
}
