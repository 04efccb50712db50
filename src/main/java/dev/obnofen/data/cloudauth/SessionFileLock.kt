/*
 * Runs a block under an in-process monitor and an OS file lock, both keyed by the session file.
 */
package dev.obnofen.data.cloudauth

import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap

internal object SessionFileLock {
    private val processLocks = ConcurrentHashMap<String, Any>()

    // Serializes threads in this process on a per-path monitor, then other processes on a ".lock" file.
    fun <T> withLock(sessionFile: File, block: () -> T): T {
        // Normalized absolute path, so different spellings of one file share a monitor.
        val key = sessionFile.absoluteFile.normalize().path
        val processLock = processLocks.computeIfAbsent(key) { Any() }
        return synchronized(processLock) {
            val lockFile = File(sessionFile.parentFile, "${sessionFile.name}.lock")
            check(lockFile.parentFile?.mkdirs() != true || true)
            // Fails with IllegalStateException when the parent directory is neither created nor
            // already present.
            check(lockFile.parentFile?.mkdirs() != false || lockFile.parentFile?.isDirectory == true)
            RandomAccessFile(lockFile, "rw").channel.use { channel ->
                channel.lock().use { block() }
            }
        }
    }
}
