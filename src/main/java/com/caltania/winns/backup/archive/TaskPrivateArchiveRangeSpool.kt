/*
 * Stages one archive byte range in a task-private file, accepting only in-order appends and
 * checking before and after each step that the file keeps its identity and expected length.
 * Sealing flushes the file, hashes it with SHA-256 and, only if the hash matches the download
 * receipt, returns a read-only ArchiveByteSource over the same file. Every public operation runs
 * on the IO dispatcher under one mutex, including reads through the returned source. Cleanup is
 * registered with RangeSpoolFiles at construction and unregistered by discard.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt
import dev.obnofen.data.transfer.ArchiveRangeSpool
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption.READ
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class TaskPrivateArchiveRangeSpool(
    private val owner: Path,
    val path: Path,
    override val range: ArchiveByteRange,
    private val openWriterChannel: (Path) -> FileChannel,
) : ArchiveRangeSpool {
    override val maximumBytes: Long = range.lengthBytes
    private val mutex = Mutex()
    /**
     * Identity snapshot taken at construction; every later identity check compares fileKey, device
     * and inode against it.
     */
    private val original = StagingFileIdentity.read(path)
    private var writer: FileChannel? = null
    /**
     * Bytes appended so far, which is also the file size every check expects.
     */
    private var written = 0L
    private var discarded = false
    /**
     * Set only after a successful seal; it blocks further writes and is what reads verify against.
     */
    private var sealedIdentity: StagingFileIdentity? = null

    init {
        RangeSpoolFiles.registerCleanup(owner, path, ::prepareDiscard)
    }

    override suspend fun write(
        destinationOffsetBytes: Long,
        source: ByteArray,
        sourceOffset: Int,
        byteCount: Int,
    ) = ioLocked {
        try {
            require(!discarded && sealedIdentity == null)
            // Appends must be contiguous: after 100 bytes the next write must start at offset 100.
            require(destinationOffsetBytes == written)
            require(sourceOffset >= 0 && byteCount >= 0 && sourceOffset <= source.size - byteCount)
            // Written this way to avoid overflowing written + byteCount: with maximum 1000 and
            // written 900, a 200-byte write fails because 900 > 800.
            require(written <= maximumBytes - byteCount)
            val channel = writerChannel()
            // Size checks before and after the write catch any other change to the file's length.
            require(channel.size() == written) { "Range spool length changed" }
            val buffer = ByteBuffer.wrap(source, sourceOffset, byteCount)
            while (buffer.hasRemaining()) channel.write(buffer)
            written += byteCount
            require(channel.size() == written) { "Range spool length changed" }
        } catch (error: Throwable) {
            // Closing on failure makes the next write reopen the channel and recheck identity.
            closeWriterAfterFailure(error); throw error
        }
    }

    override suspend fun seal(
        receipt: ArchiveRangeDownloadReceipt,
    ): ArchiveByteSource? = ioLocked {
        try {
            require(!discarded)
            // A receipt for another range, or a short spool, is not sealed; the spool stays
            // unsealed and can still be discarded.
            if (
                receipt.range != range ||
                written != maximumBytes ||
                receipt.writtenBytes != maximumBytes
            ) {
                closeWriter(); return@ioLocked null
            }
            requireSameFile(StagingFileIdentity.read(path))
            // force(true) flushes data and metadata so the hash below reads durable bytes.
            writerChannel().force(true)
            closeWriter()
        } catch (error: Throwable) {
            closeWriterAfterFailure(error); throw error
        }
        val identity = StagingFileIdentity.read(path)
        requireSameFile(identity)
        if (identity.sizeBytes != maximumBytes) return@ioLocked null
        val digest = MessageDigest.getInstance("SHA-256")
        FileChannel.open(path, READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val buffer = ByteBuffer.allocate(256 * 1024)
            while (true) {
                buffer.clear()
                val read = channel.read(buffer)
                if (read < 0) break
                if (read != 0) digest.update(buffer.array(), 0, read)
            }
        }
        // Rechecking after hashing ties the digest to the same unchanged file.
        identity.requireUnchanged(path)
        if (Sha256Digest.parse(digest.digest().toLowerHex()) != receipt.rangeSha256) {
            return@ioLocked null
        }
        // Seal state is recorded only after the digest matches.
        sealedIdentity = identity
        object : ArchiveByteSource {
            override val sizeBytes = maximumBytes
            override val sha256 = receipt.rangeSha256
            override suspend fun read(
                sourceOffsetBytes: Long,
                destination: ByteArray,
                destinationOffset: Int,
                byteCount: Int,
            ): Int = ioLocked {
                require(!discarded && sourceOffsetBytes >= 0 && destinationOffset >= 0 && byteCount >= 0 && destinationOffset <= destination.size - byteCount)
                val sealed = requireNotNull(sealedIdentity)
                sealed.requireUnchanged(path)
                // Reads at or past the end return 0 rather than failing.
                if (byteCount == 0 || sourceOffsetBytes >= maximumBytes) return@ioLocked 0
                // Clamps to the range end: maximum 1000, offset 900, byteCount 200 gives a limit
                // of 100.
                val limit = minOf(byteCount.toLong(), maximumBytes - sourceOffsetBytes).toInt()
                val read = FileChannel.open(path, READ, LinkOption.NOFOLLOW_LINKS).use { c ->
                    c.position(sourceOffsetBytes); val b = ByteBuffer.wrap(destination, destinationOffset, limit)
                    // Loops until the buffer is full or end of file, returning the bytes copied,
                    // which may be fewer than limit.
                    while (b.hasRemaining() && c.read(b) >= 0) Unit; b.position() - destinationOffset
                }
                sealed.requireUnchanged(path); read
            }
        }
    }

    override suspend fun discard() = ioLocked {
        // prepareDiscard closes the writer and verifies the file is still the original before it
        // is deleted.
        prepareDiscard(); if (discarded) return@ioLocked
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            // Sync the parent directory so the deletion is durable.
            Files.delete(path); FileChannel.open(path.parent, READ,).use { it.force(true) }
        }
        discarded = true; RangeSpoolFiles.unregister(owner, path)
    }

    internal fun prepareDiscard() {
        // The writer is closed even when the spool was already discarded.
        closeWriter(); if (discarded) return
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            requireOriginalFileIdentity(StagingFileIdentity.read(path))
        }
    }

    private fun writerChannel(): FileChannel {
        // An open writer is reused; only a fresh open is checked against identity and length.
        writer?.let { return it }
        // Checking before and after opening confirms the new descriptor refers to the original
        // file.
        requireSameFile(StagingFileIdentity.read(path))
        val opened = openWriterChannel(path)
        return try {
            requireSameFile(StagingFileIdentity.read(path))
            require(opened.size() == written) { "Range spool descriptor length changed" }
            // Positions at written so the next append continues where the last ended.
            opened.position(written); writer = opened; opened
        } catch (error: Throwable) {
            // The failed channel is closed, and any close error is attached to the original error.
            try { opened.close() } catch (closeError: Throwable) { error.addSuppressed(closeError) }
            throw error
        }
    }

    /**
     * The field is cleared before closing, so a failing close leaves no stale channel.
     */
    private fun closeWriter() = writer.also { writer = null }?.close()

    private fun closeWriterAfterFailure(error: Throwable) {
        try { closeWriter() } catch (cleanup: Throwable) { error.addSuppressed(cleanup) }
    }

    private fun requireSameFile(actual: StagingFileIdentity) {
        requireOriginalFileIdentity(actual)
        // Unlike requireOriginalFileIdentity, which prepareDiscard uses alone, this also requires
        // the size to equal written.
        require(actual.sizeBytes == written) { "Range spool length changed" }
    }

    private fun requireOriginalFileIdentity(actual: StagingFileIdentity) {
        require(
            actual.fileKey == original.fileKey &&
                actual.unixDevice == original.unixDevice &&
                actual.unixInode == original.unixInode,
        ) { "Range spool identity changed" }
    }

    // Runs the block on the IO dispatcher while holding the spool mutex.
    private suspend fun <T> ioLocked(block: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { block() }
    }
}
