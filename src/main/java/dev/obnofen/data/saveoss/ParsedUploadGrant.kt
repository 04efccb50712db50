/*
 * Holds one parsed upload grant: target URI, headers, expected SHA-256 and size, with private
 * reservation and object key.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.data.saveclient.SaveObjectReservationId

import java.net.URI

/** Parsed upload grant; its string form is redacted. */
internal data class ParsedUploadGrant(
    private val reservationId: SaveObjectReservationId,
    private val objectKey: String,
    val uri: URI,
    val headers: Map<String, String>,
    val sha256: String,
    val sizeBytes: Long,
) {
    /**
     * Returns a fixed string so the URI, headers and key stay out of logs.
     */
    override fun toString(): String = "ParsedUploadGrant([REDACTED])"
}
