package dev.obnofen.data.catalog

/**
 * The verified content of a release envelope.
 */
data class ReleasePayload(
    val releaseType: String,
    val domain: String,
    val algorithm: String,
    val keyId: String,
    val releaseId: String,
    val sequenceNumber: Long,
    val previousDigest: String,
    val issuedAtEpochMillis: Long,
    val expiresAtEpochMillis: Long,
    val catalogEntries: List<Map<*, *>>,
    val runProfiles: List<Map<*, *>>,
    val runtimePacks: List<Map<*, *>>,
    val tombstones: List<TombstoneRecord>,
    val checkpoint: CheckpointInfo?,
)
