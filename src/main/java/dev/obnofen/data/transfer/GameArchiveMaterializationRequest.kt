package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveManifest

/** Archive manifest plus its stored objects; the keys must match the manifest's object ids exactly. */
data class GameArchiveMaterializationRequest internal constructor(
    val restoreTaskId: TransferTaskId,
    val manifest: ArchiveManifest,
    val storedObjects: Map<ArchiveObjectId, VerifiedStoredArchiveObject>,
) {
    init {
        // Keys must equal the manifest's object ids as sets: none missing, none extra. Repeated
        // manifest ids collapse, so one key covers them.
        require(storedObjects.keys == manifest.objects.mapTo(linkedSetOf()) { it.objectId })
    }
}
