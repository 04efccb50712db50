/*
 * Holds one staging file for a restored archive object, written at exact offsets or through
 * per-range spool files, then checked against a bound SHA-256 before decoding. Every suspend
 * operation runs on the IO dispatcher under one mutex, so the calls never overlap. Once
 * sealAndVerify succeeds, writes, truncation, flush and spool creation are refused. From then on,
 * reads and the sealed input stream compare the file against the identity captured at sealing.
 * Direct writes may not leave a gap past the current end, and no write may run past the bound
 * object size.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.data.transfer.ArchiveRangeSpoolTarget
import dev.obnofen.data.transfer.ArchiveRestoreStagingKind
import dev.obnofen.data.transfer.ArchiveRestoreStagingRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.FilterInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/** Exact-offset staging object with range spools and SHA-256
 * verification before decoding. */
internal class TaskPrivateArchiveByteTarget(
    val path: Path,
    private val binding: ArchiveRestoreStagingRequest,
    override val stagingIdentity: String,
    private val usableSpaceBytes: (Path) -> Long,
    private val rangeWriterChannel: (Path) -> FileChannel,
) : ArchiveRangeSpoolTarget {
    private val mutex = Mutex()
    private var sealedIdentity: StagingFileIdentity? = null

    init {
        // The path must be absolute and already normalized, so it can contain no "." or ".."
        // segments.
        require(path.isAbsolute && path == path.normalize())
        require(stagingIdentity.matches(Regex("archive-staging-[0-9a-f]{64}")))
        val parent = requireNotNull(path.parent)
        ArchivePathSafety.requireExistingDirectory(parent)
        ArchivePathSafety.requireNoSymlinkComponents(parent)
        // The existence check does not follow links, and an empty file is created only when
        // nothing is at the path yet.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) Files.createFile(path)
        StagingFileIdentity.read(path)
        RangeSpoolFiles.discard(path, requireInactive = true)
    }

    override suspend fun discardRangeSpools() {
        io { RangeSpoolFiles.discard(path, requireInactive = false) }
    }

    override suspend fun createRangeSpool(range: ArchiveByteRange): TaskPrivateArchiveRangeSpool =
        io {
            require(sealedIdentity == null) { "A sealed staging object is immutable" }
            // Each spool covers at most 16,777,216 bytes and must end within the bound size.
            // addExact throws on overflow instead of wrapping. With a bound size of 30, offset 10
            // with length 20 passes, while length 21 fails.
            require(
                range.lengthBytes <= MAX_ARCHIVE_SCHEDULER_UNIT_BYTES &&
                    Math.addExact(range.offsetBytes, range.lengthBytes) <= binding.sizeBytes,
            )
            TaskPrivateArchiveRangeSpool(
                owner = path,
                path = RangeSpoolFiles.create(path, range, binding.sizeBytes, usableSpaceBytes),
                range = range,
                openWriterChannel = rangeWriterChannel,
            )
        }

    override suspend fun sizeBytes(): Long = io {
        sealedIdentity?.requireUnchanged(path)
        StagingFileIdentity.read(path).sizeBytes
    }

    override suspend fun truncate(sizeBytes: Long) {
        io {
            require(sealedIdentity == null) { "A sealed staging object is immutable" }
            val current = StagingFileIdentity.read(path).sizeBytes
            // The target size may only be the current size or smaller, so truncate can shrink the
            // file but never grow it.
            require(sizeBytes in 0L..current)
            checkedChannel(StandardOpenOption.WRITE).use { channel ->
                channel.truncate(sizeBytes)
                channel.force(true)
            }
        }
    }

    override suspend fun read(offsetBytes: Long, destination: ByteArray, destinationOffset: Int, byteCount: Int): Int =
        io {
            require(offsetBytes >= 0 && destinationOffset >= 0 && byteCount >= 0)
            require(destinationOffset <= destination.size - byteCount)
            // Before sealing, the identity is read fresh on each call. After sealing, the identity
            // captured at sealing is used.
            val identity = sealedIdentity ?: StagingFileIdentity.read(path)
            identity.requireUnchanged(path)
            // A read at or past the end returns 0, not -1.
            if (byteCount == 0 || offsetBytes >= identity.sizeBytes) return@io 0
            // The request is clamped to the bytes the file has left: with size 100, offset 90 and
            // byteCount 50, only 10 bytes are read.
            val totalCount = minOf(
                byteCount.toLong(),
                identity.sizeBytes - offsetBytes,
            ).toInt()
            val readCount = checkedChannel(StandardOpenOption.READ).use { channel ->
                channel.position(offsetBytes)
                val buffer = ByteBuffer.wrap(destination, destinationOffset, totalCount)
                while (buffer.hasRemaining()) {
                    val count = channel.read(buffer)
                    // If the channel hits end of file early, the loop stops and the method returns
                    // fewer bytes than asked for.
                    if (count < 0) break
                }
                // wrap starts the buffer's position at destinationOffset, so subtracting that
                // offset gives the number of bytes copied.
                buffer.position() - destinationOffset
            }
            // The second identity check runs after the bytes are copied, so a change during the
            // read fails the call instead of returning the data.
            identity.requireUnchanged(path)
            readCount
        }

    override suspend fun write(
        offsetBytes: Long,
        source: ByteArray,
        sourceOffset: Int,
        byteCount: Int,
    ) {
        io {
            require(sealedIdentity == null) { "A sealed staging object is immutable" }
            require(offsetBytes >= 0 && sourceOffset >= 0 && byteCount >= 0)
            require(sourceOffset <= source.size - byteCount)
            val current = StagingFileIdentity.read(path).sizeBytes
            // Appending exactly at the end is allowed, but starting past it is not: with size 100,
            // offset 100 is accepted and 101 is rejected.
            require(offsetBytes <= current) { "Sparse staging writes are forbidden" }
            val end = Math.addExact(offsetBytes, byteCount.toLong())
            require(end <= binding.sizeBytes) { "Staging write exceeds its bound object" }
            checkedChannel(StandardOpenOption.WRITE).use { channel ->
                channel.position(offsetBytes)
                val buffer = ByteBuffer.wrap(source, sourceOffset, byteCount)
                // A single channel write may take only part of the buffer, so the loop repeats
                // until the buffer is empty.
                while (buffer.hasRemaining()) channel.write(buffer)
            }
        }
    }

    override suspend fun flush() {
        io {
            require(sealedIdentity == null) { "A sealed staging object is immutable" }
            checkedChannel(StandardOpenOption.WRITE).use { it.force(true) }
        }
    }

    /** Verifies exact stored bytes, then stores the immutable identity that
     * every subsequent decoder read must still match. */
    suspend fun sealAndVerify(taskId: TransferTaskId, archiveObject: ArchiveObject): Boolean = io {
        // The task, staging kind, object key derived from the stored digest, size and digest must
        // all match the binding. Any mismatch returns false before any bytes are read.
        if (
            binding.restoreTaskId != taskId ||
            binding.kind != ArchiveRestoreStagingKind.STORED_OBJECT ||
            binding.objectKey != GameArchiveLayoutV1.archiveObject(archiveObject.storedSha256) ||
            binding.sizeBytes != archiveObject.storedSizeBytes ||
            binding.sha256 != archiveObject.storedSha256
        ) return@io false
        val expectedIdentity = StagingFileIdentity.read(path)
        // A size mismatch returns false without hashing the file.
        if (expectedIdentity.sizeBytes != binding.sizeBytes) return@io false
        val digest = MessageDigest.getInstance("SHA-256")
        checkedChannel(StandardOpenOption.READ).use { channel ->
            val buffer = ByteBuffer.allocate(256 * 1024)
            while (true) {
                buffer.clear()
                val count = channel.read(buffer)
                if (count < 0) break
                if (count != 0) digest.update(buffer.array(), 0, count)
            }
        }
        // The identity is checked again after hashing, so the digest that gets sealed belongs to
        // the same file identity that was read before it.
        expectedIdentity.requireUnchanged(path)
        if (Sha256Digest.parse(digest.digest().toLowerHex()) != binding.sha256) return@io false
        // Setting this identity is what makes later mutating calls fail and later reads check
        // against it.
        sealedIdentity = expectedIdentity
        true
    }

    /** Opens only after SHA-256 verification; closing fails if the sealed
     * file identity changed meanwhile. */
    internal fun openSealedInputStream(): InputStream {
        // Unlike the suspend operations, this runs on the caller's thread and does not take the
        // mutex.
        val identity = requireNotNull(sealedIdentity) {
            "Staging object must be verified before decoding"
        }
        identity.requireUnchanged(path)
        val input = Files.newInputStream(
            path,
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS,
        )
        return object : FilterInputStream(input) {
            override fun close() {
                try {
                    super.close()
                } finally {
                    // The finally block runs the identity check even if closing the stream throws,
                    // so a change to the sealed file shows up when the stream is closed.
                    identity.requireUnchanged(path)
                }
            }
        }
    }

    private suspend fun <T> io(block: () -> T): T = withContext(Dispatchers.IO) {
        // One mutex guards every operation, so sealing cannot interleave with a write or truncate
        // on the same object.
        mutex.withLock { block() }
    }

    private fun checkedChannel(mode: StandardOpenOption): FileChannel {
        StagingFileIdentity.read(path)
        return FileChannel.open(path, mode, LinkOption.NOFOLLOW_LINKS)
    }

    private companion object {
        /** Largest range a single spool may cover. */
        const val MAX_ARCHIVE_SCHEDULER_UNIT_BYTES = 16_777_216L
    }
}
