/*
 * Serves ranged reads of a sealed archive object spooled at a path. The size and digest come from
 * its ArchiveObject record, and the parts are taken as given. File attributes are captured at
 * construction. Each read checks before and after copying that the file is still a regular file
 * with the recorded size, modification time and file key. A replaced or altered spool therefore
 * fails instead of returning mixed bytes.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.data.transfer.PreflightedArchiveByteSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes

internal class SealedObjectByteSource(
    val path: Path,
    private val record: ArchiveObject,
    override val parts: List<ArchivePartDescriptor>,
) : PreflightedArchiveByteSource {
    override val partBytes = 4_194_304L
    override val sizeBytes = record.storedSizeBytes

    override val sha256 = record.storedSha256
    /**
     * Null when the path was absent at construction, which makes requireIdentity fail on any later
     * read.
     */
    private val identity = if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS) else null
    override suspend fun read(sourceOffsetBytes: Long, destination: ByteArray, destinationOffset: Int, byteCount: Int): Int = withContext(Dispatchers.IO) {
        require(sourceOffsetBytes >= 0 && destinationOffset >= 0 && byteCount >= 0)
        // The subtraction avoids Int overflow. For example, with a 10-byte destination and
        // byteCount 4, the offset may be at most 6.
        require(destinationOffset <= destination.size - byteCount)
        check(Files.exists(path, LinkOption.NOFOLLOW_LINKS)) { "Sealed object spool missing" }
        requireIdentity(); if (sourceOffsetBytes >= sizeBytes || byteCount == 0) return@withContext 0
        // Clamps to the bytes left: size 100, offset 90 and byteCount 32 read 10.
        val count = minOf(byteCount.toLong(), sizeBytes - sourceOffsetBytes).toInt()
        FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val buffer = ByteBuffer.wrap(destination, destinationOffset, count)
            // A read returning 0 or -1 before the buffer fills means the file is shorter than the
            // record says.
            channel.position(sourceOffsetBytes); while (buffer.hasRemaining()) check(channel.read(buffer) > 0) { "Sealed archive object truncated" }
        }
        // Checked again after copying, so a change made during the read is caught.
        requireIdentity(); count
    }

    private fun requireIdentity() {
        val now = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS); val before = requireNotNull(identity)
        require(now.isRegularFile && now.size() == sizeBytes && now.lastModifiedTime() == before.lastModifiedTime() && now.fileKey() == before.fileKey()) { "Sealed archive object changed" }
    }
}
