/*
 * Tracks the directories of user files currently in use as transfer sources, so that deletions
 * touching them can be refused.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.provider.BaiduUserFileItem
import java.io.Closeable
import java.util.UUID
import kotlinx.coroutines.sync.withLock

internal object BaiduUserFileActiveSources {
    private val directories = linkedMapOf<String, String>()

    /**
     * Registration holds the shared cloud mutex. Closing the returned handle removes only this
     * owner's entry, and a second close does nothing.
     */
    suspend fun acquire(file: BaiduUserFileItem): Closeable =
        BaiduCloudMutationGate.mutex.withLock {
            val owner = UUID.randomUUID().toString()
            val directory = if (file.isDirectory) file.relativePath else file.relativePath.substringBeforeLast('/', "")
            synchronized(directories) { directories[owner] = directory }
            Closeable { synchronized(directories) { directories.remove(owner) } }
        }

    /**
     * Reads without the mutex, guarding the map with its own lock.
     */
    fun conflicts(selected: BaiduUserFileItem): Boolean = synchronized(directories) {
        directories.values.any { sourceDirectory ->
            baiduDeletionPathsOverlap(selected.relativePath, sourceDirectory)
        }
    }
}
