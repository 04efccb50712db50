/*
 * Captures the stable facts of a remote object, usually built from an observation through from, so
 * later observations can be compared with it. matchesProviderObservation tolerates a SHA-256 that
 * is missing on either side. equals requires every fact to match, including the digest and its
 * evidence. The digest and its evidence stay private and are left out of toString.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest

/** Stable provider facts of a remote object, used to compare observations. */
class RemoteArchiveObjectIdentity internal constructor(
    val objectKey: PortableRelativePath,
    val sizeBytes: Long,
    val version: ProviderObjectVersion,
    private val sha256: Sha256Digest?,
    private val sha256Evidence: RemoteSha256Evidence,
    providerChecksums: Map<ProviderChecksumAlgorithm, ProviderChecksum>
) {
    /**
     * Copies the map, so later changes to a caller's mutable map cannot alter this identity or its
     * hash.
     */
    private val providerChecksums = providerChecksums.toMap()

    init {
        require(sizeBytes > 0) { "Remote object identity size must be positive" }
        require((sha256 == null) == (sha256Evidence == RemoteSha256Evidence.UNKNOWN)) {
            "Remote object identity SHA-256 evidence is inconsistent"
        }
        require(this.providerChecksums.all { (algorithm, checksum) -> checksum.algorithm == algorithm }) {
            "Provider checksum map key does not match its record"
        }
    }

    /**
     * Applies the same rule as verifiedForLocalRelease on RemoteArchiveObject.
     */
    val hasFullReadbackEvidence: Boolean
        get() = sha256 != null && sha256Evidence == RemoteSha256Evidence.FULL_READBACK_VERIFIED

    /**
     * Any shared stable fact must still be equal, but a SHA-256 missing from
     * either side is not treated as a mismatch.
     */
    fun matchesProviderObservation(remote: RemoteArchiveObject): Boolean =
        objectKey == remote.objectKey &&
            sizeBytes == remote.sizeBytes &&
            version == remote.version &&
            providerChecksums == remote.providerChecksums &&
            (remote.sha256 == null || sha256 == null || remote.sha256 == sha256)

    /**
     * Here a null digest equals only null, and the evidence must match too. hashCode uses the same
     * six fields, so equal identities hash alike.
     */
    override fun equals(other: Any?): Boolean = other is RemoteArchiveObjectIdentity &&
        objectKey == other.objectKey &&
        sizeBytes == other.sizeBytes &&
        version == other.version &&
        sha256 == other.sha256 &&
        sha256Evidence == other.sha256Evidence &&
        providerChecksums == other.providerChecksums

    override fun hashCode(): Int = listOf(
        objectKey, sizeBytes, version, sha256, sha256Evidence, providerChecksums
    ).hashCode()

    override fun toString(): String = "RemoteArchiveObjectIdentity(objectKey=$objectKey, " +
        "sizeBytes=$sizeBytes, version=$version, sha256Evidence=$sha256Evidence)"

    companion object {
        /**
         * Copies every field of the observation, so the result always matches that same
         * observation and passes the same checks it already met.
         */
        fun from(remote: RemoteArchiveObject): RemoteArchiveObjectIdentity =
            RemoteArchiveObjectIdentity(
                objectKey = remote.objectKey,
                sizeBytes = remote.sizeBytes,
                version = remote.version,
                sha256 = remote.sha256,
                sha256Evidence = remote.sha256Evidence,
                providerChecksums = remote.providerChecksums
            )
    }
}
