/*
 * Opens a readback spool for one remote object by hashing the task, provider scope, object key,
 * version, size and expected SHA-256 into a binding string. That binding names a
 * "readback/<binding>" staging entry in a task-private staging port kept under the same root. The
 * returned factory serializes range-spool creation and discard behind a mutex and refuses both
 * after close. Closing discards the staging entry once.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.data.transfer.ArchiveRangeSpoolFactory
import dev.obnofen.data.transfer.ArchiveRangeSpoolTarget
import dev.obnofen.data.transfer.ArchiveReadbackSpoolPort
import dev.obnofen.data.transfer.ArchiveReadbackSpoolRequest
import dev.obnofen.data.transfer.ArchiveRestoreStagingKind
import dev.obnofen.data.transfer.ArchiveRestoreStagingRequest

import java.nio.ByteBuffer
import java.nio.file.Path
import java.security.MessageDigest

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class TaskPrivateArchiveReadbackSpoolPort(
    root: Path
) : ArchiveReadbackSpoolPort {
    private val staging = TaskPrivateGameArchiveRestoreStagingPort(root)

    override suspend fun open(
        request: ArchiveReadbackSpoolRequest
    ): ArchiveRangeSpoolFactory {
        val digestInput = MessageDigest.getInstance("SHA-256")
        // Each field is length-prefixed so the binding digest is unambiguous.
        listOf(
            request.taskId.value,
            request.scope.providerId.value,
            request.scope.accountOpaqueId,
            request.scope.namespace.name,
            request.remoteObject.objectKey.value,
            request.remoteObject.version.value,
            request.remoteObject.sizeBytes.toString(),
            request.expectedSha256.value
        ).forEach { value ->
            val bytes = value.toByteArray(Charsets.UTF_8)
            // The prefix is a 4-byte big-endian length written before the UTF-8 bytes, so "abc" is
            // hashed as 00 00 00 03 followed by 61 62 63.
            digestInput.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
            digestInput.update(bytes)
        }
        val binding = digestInput.digest()
            .joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }
        val stagingRequest = ArchiveRestoreStagingRequest(
            restoreTaskId = request.taskId,
            kind = ArchiveRestoreStagingKind.STORED_OBJECT,
            objectKey = PortableRelativePath.parse("readback/$binding"),
            sizeBytes = request.remoteObject.sizeBytes,
            sha256 = request.expectedSha256
        )
        // The same staging request is kept for close, so cleanup addresses exactly the file opened
        // here.
        val target = staging.open(stagingRequest) as ArchiveRangeSpoolTarget
        // Opening fails unless the staged file is still empty, so a readback never starts from
        // leftover object data.
        require(target.sizeBytes() == 0L) { "Readback owner must never contain object data" }
        return object : ArchiveRangeSpoolFactory {
            private val mutex = Mutex()
            private var closed = false

            override suspend fun createRangeSpool(
                range: ArchiveByteRange
            ) = mutex.withLock {
                check(!closed)
                target.createRangeSpool(range)
            }

            override suspend fun discardRangeSpools() = mutex.withLock {
                check(!closed)
                target.discardRangeSpools()
            }

            /**
             * closed is set only after the staging discard succeeds. If the discard fails, close
             * throws and leaves the factory open, so a later close call retries the cleanup.
             */
            override suspend fun close(): Unit = mutex.withLock {
                if (closed) return
                check(staging.discard(stagingRequest)) { "Readback range cleanup failed" }
                closed = true
            }
        }
    }
}
