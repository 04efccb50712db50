/*
 * Pairs a staged save object's id with its byte size and SHA-256 digest.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.saveclient.SaveObjectId

internal data class OssStagingObjectBinding(
    val objectId: SaveObjectId,
    val sizeBytes: Long,
    val sha256: Sha256Digest,
)
