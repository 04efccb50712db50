/*
 * Holds one reserved object slot with its expected digest and size, and rejects a negative ordinal
 * or an out-of-range size.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.Sha256Digest

data class SaveObjectReservation(
    val reservationId: SaveObjectReservationId,
    val ordinal: Int,
    val expectedSha256: Sha256Digest,
    val expectedSizeBytes: Long,
) {
    init {
        require(ordinal >= 0)
        // Upper bound is 2^50 bytes.
        require(expectedSizeBytes in 0..1_125_899_906_842_624L)
    }
}
