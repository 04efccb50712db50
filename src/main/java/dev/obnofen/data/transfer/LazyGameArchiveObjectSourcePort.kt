/*
 * Supplies archive objects by index, takes per-object network times and verification notices, and
 * produces the archive manifest.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.archive.ArchiveManifest

interface LazyGameArchiveObjectSourcePort {
    suspend fun prepareNext(index: Int): PreparedGameArchiveObject?
    suspend fun observeObjectNetworkMillis(expectedObjectIndex: Int, durationMillis: Long)
    suspend fun finishManifest(): ArchiveManifest
    suspend fun objectVerified(objectId: ArchiveObjectId)
}
