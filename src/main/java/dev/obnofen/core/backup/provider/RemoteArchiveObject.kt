/*
 * Describes one remote archive object as seen from a provider. Construction enforces a positive
 * size and a non-negative timestamp. A SHA-256 must be present exactly when its evidence is not
 * UNKNOWN, and each checksum map key must match its record's algorithm.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest

data class RemoteArchiveObject(
    val objectKey: PortableRelativePath,
    val sizeBytes: Long,
    val sha256: Sha256Digest?,
    val sha256Evidence: RemoteSha256Evidence,
    val providerChecksums: Map<ProviderChecksumAlgorithm, ProviderChecksum>,
    val version: ProviderObjectVersion,
    val modifiedAtEpochMillis: Long
) {
    init {
        require(sizeBytes > 0) { "Remote archive object size must be positive" }
        require(modifiedAtEpochMillis >= 0) { "Remote archive timestamp cannot be negative" }
        // A digest with UNKNOWN evidence throws, and so does other evidence with no digest.
        require((sha256 == null) == (sha256Evidence == RemoteSha256Evidence.UNKNOWN)) {
            "Remote SHA-256 evidence does not match SHA-256 availability"
        }
        require(providerChecksums.all { (algorithm, checksum) -> checksum.algorithm == algorithm }) {
            "Provider checksum map key does not match its record"
        }
    }

    /**
     * True only when a SHA-256 is present and backed by a full read-back verification.
     */
    val verifiedForLocalRelease: Boolean
        get() = sha256 != null && sha256Evidence == RemoteSha256Evidence.FULL_READBACK_VERIFIED
}
