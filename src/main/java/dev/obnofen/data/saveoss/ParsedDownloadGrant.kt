package dev.obnofen.data.saveoss

import java.net.URI

/** Parsed download grant; its string form is redacted. */
internal data class ParsedDownloadGrant(
    val uri: URI,
    val headers: Map<String, String>,
    val versionId: String,
    val eTag: String,
    val sha256: String,
    val sizeBytes: Long,
    val expiresAtEpochMillis: Long,
) {
    /**
     * Replaces the generated toString so logging never exposes the URI, headers or checksums.
     */
    override fun toString(): String = "ParsedDownloadGrant([REDACTED])"
}
