/*
 * Reads an entry's allocated usage from its path and attributes, and may throw ErrnoException.
 */
package com.caltania.winns.storage

import android.system.ErrnoException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

interface StorageEntryUsageProbe {
    @Throws(ErrnoException::class)
    fun read(path: Path, attributes: BasicFileAttributes): StorageEntryUsage
}
