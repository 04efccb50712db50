/*
 * Chooses how a restore directory bookmark is built from the requested scheme. The legacy scheme
 * passes the scheme on to directoryBookmark, and the stable scheme needs only the path.
 */
package com.caltania.winns.backup.archive

import java.nio.file.Path

internal object AndroidRestoreDirectoryBookmarkProvider : RestoreDirectoryBookmarkProvider {
    override fun bookmark(
        path: Path,
        scheme: RestoreDirectoryBookmarkScheme,
    ): String = when (scheme) {
        RestoreDirectoryBookmarkScheme.LEGACY_VOLATILE_V1 -> directoryBookmark(path, scheme)
        RestoreDirectoryBookmarkScheme.STABLE_DEVICE_INODE_V2 -> androidDeviceInodeBookmark(path)
    }
}
