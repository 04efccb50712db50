/*
 * Turns a directory path into a bookmark string under a given scheme, possibly throwing
 * ErrnoException or IOException.
 */
package com.caltania.winns.backup.archive

import android.system.ErrnoException
import java.io.IOException
import java.nio.file.Path

fun interface RestoreDirectoryBookmarkProvider {
    @Throws(ErrnoException::class, IOException::class)
    fun bookmark(path: Path, scheme: RestoreDirectoryBookmarkScheme): String
}
