/*
 * Binds a local archive object to its remote copy and a staging target, accepting only a matching,
 * release-verified remote copy.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.backup.provider.RemoteArchiveObject

public data class VerifiedStoredArchiveObject(
    val archiveObject: ArchiveObject,
    private val remoteObject: RemoteArchiveObject,
    val stagingTarget: ResumableArchiveByteTarget,
) {
    init {
        // The remote key is derived from the stored hash, so a mismatched key means a different
        // object.
        require(remoteObject.objectKey == GameArchiveLayoutV1.archiveObject(
            archiveObject.storedSha256,
        ))
        require(remoteObject.sizeBytes == archiveObject.storedSizeBytes)
        require(remoteObject.sha256 == archiveObject.storedSha256 && remoteObject.verifiedForLocalRelease)
    }
}
