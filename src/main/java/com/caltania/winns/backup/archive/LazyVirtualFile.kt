/*
 * Pairs a portable relative path with file content held in memory.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath

data class LazyVirtualFile(
    val path: PortableRelativePath,
    val bytes: ByteArray,
)
