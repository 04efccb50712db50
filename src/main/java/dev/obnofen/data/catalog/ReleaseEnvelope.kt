package dev.obnofen.data.catalog

/**
 * A signed release as the server sends it: payloadJson is signed over its canonical form with the
 * key named by keyId.
 */
data class ReleaseEnvelope(
    val schemaVersion: Int,
    val releaseType: String,
    val domain: String,
    val algorithm: String,
    val keyId: String,
    val signature: String,
    val payloadJson: String,
)
