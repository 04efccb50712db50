package dev.obnofen.data.saveoss

import dev.obnofen.data.saveclient.SaveObjectReservationId

/** Parsed upload capability; its string form is redacted. */
internal data class ParsedUploadCapability(
    val expiresAtEpochMillis: Long,
    val grants: Map<SaveObjectReservationId, ParsedUploadGrant>,
) {
    /**
     * Replaces the generated toString, which would print every nested grant.
     */
    override fun toString(): String = "ParsedUploadCapability([REDACTED])"
}
