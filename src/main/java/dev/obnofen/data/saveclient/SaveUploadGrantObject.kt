/*
 * Describes one object an upload grant allows: its reservation, staging key, byte ceiling and
 * expected SHA-256.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.Sha256Digest

public data class SaveUploadGrantObject(
    public val reservationId: SaveObjectReservationId,
    public val stagingObjectKey: OpaqueStagingObjectKey,
    public val maximumBytes: Long,
    public val expectedSha256: Sha256Digest,
) {
    init {
        // Zero-byte objects are accepted; the same upper bound caps an intent's totalBytes.
        require(maximumBytes in 0L..1_125_899_906_842_624L)
    }
}
