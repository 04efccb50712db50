/*
 * Guards a work root with a non-blocking exclusive lock on a fixed file inside it. acquire refuses
 * a path that exists but is not a regular file, opens the file without following links and tries
 * to lock it, failing instead of waiting when the lock is taken. close releases the lock and then
 * closes the channel, which lets the holder sit in a use block.
 */
package com.caltania.winns.backup.archive

import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

class LazyPlanOwnerLock private constructor(
    private val channel: FileChannel,
    private val lock: FileLock,
) : AutoCloseable {
    override fun close() {
        try {
            lock.release()
        } finally {
            channel.close()
        }
    }

    companion object {
        fun acquire(workRoot: Path): LazyPlanOwnerLock {
            val path = workRoot.resolve(".upload-owner.lock")
            if (
                Files.exists(path, LinkOption.NOFOLLOW_LINKS) &&
                !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
            ) {
                rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
            }
            val channel = FileChannel.open(
                path,
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            )
            // Any failure here, including the rejection, closes the channel first so the file
            // descriptor is not left open.
            return try {
                val lock = channel.tryLock() ?: rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
                LazyPlanOwnerLock(channel, lock)
            } catch (failure: Throwable) {
                channel.close()
                throw failure
            }
        }
    }
}
