/*
 * Describes a downloadable object by its id, opaque read handle, SHA-256 digest and byte size.
 * Construction rejects a negative size.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.Sha256Digest

data class SaveDownloadObject(
    val objectId: SaveObjectId,
    val opaqueReadHandle: OpaqueObjectReadHandle,
    val sha256: Sha256Digest,
    val sizeBytes: Long,
) {
  init {
    // At most 2^50 bytes.
    require(sizeBytes in 0L..1_125_899_906_842_624L)
  }
}
