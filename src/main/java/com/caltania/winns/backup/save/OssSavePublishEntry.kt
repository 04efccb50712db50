/*
 * Describes one file to publish: its destination, its sibling temporary and backup paths, and the
 * expected identities.
 */
package com.caltania.winns.backup.save

import java.nio.file.Path

internal data class OssSavePublishEntry(
    val index: Int,
    val destination: Path,
    val temporary: Path,
    val backup: Path,
    val replacement: OssSaveFileIdentity,
    val original: OssSaveFileIdentity?,
) {
    init {
        require(index >= 0)
        require(destination.isAbsolute && destination == destination.normalize())
        // All three paths share one directory, so moves between them stay within it.
        require(temporary.parent == destination.parent && backup.parent == destination.parent)
        require(destination != temporary && destination != backup && temporary != backup)
    }
}
