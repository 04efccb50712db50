/*
 * Path, size and optional modification time of one file to archive.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath

internal data class LazyManifestFileShape(
    val path: PortableRelativePath,
    val sizeBytes: Long,
    val modifiedAtEpochMillis: Long? = null,
)
