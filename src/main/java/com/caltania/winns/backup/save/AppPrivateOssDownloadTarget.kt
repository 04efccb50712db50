/*
 * Stages a downloaded object in an app-private directory: bytes are appended to a part file, then
 * moved atomically to a verified path once their size and SHA-256 match the binding. Every public
 * operation runs on the IO dispatcher under one mutex, so within an instance reads, writes,
 * truncation and promotion never interleave. Once the verified file exists, size, reads and flush
 * go to it, writes are refused and truncation accepts only its current size. promoteVerified
 * returns a receipt for the verified file, or null when the bytes don't match or the move can't be
 * atomic.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.saveoss.OssResumableDownloadTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.nio.ByteBuffer
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

internal class AppPrivateOssDownloadTarget(
    private val partPath: Path,
    private val verifiedPath: Path,
    private val binding: OssStagingObjectBinding,
) : OssResumableDownloadTarget {
    /**
     * Serializes every file operation of this instance through ioLocked.
     */
    private val mutex = Mutex()

    init {
        // Both paths must be absolute, normalized, distinct and in one parent directory, so
        // promotion is a rename that never crosses directories.
        require(partPath.isAbsolute && partPath == partPath.normalize())
        require(verifiedPath.isAbsolute && verifiedPath == verifiedPath.normalize())
        require(partPath.parent == verifiedPath.parent && partPath != verifiedPath)
    }

    override suspend fun sizeBytes(): Long = ioLocked {
        // The size reported here is the only offset that write accepts, so it is where an
        // interrupted download resumes.
        requireRegularFile(activePath()).size()
    }

    override suspend fun write(
        destinationOffsetBytes: Long,
        source: ByteArray,
        sourceOffset: Int,
        byteCount: Int,
    ) {
        ioLocked {
            // A promoted object is frozen, so appends are refused before any argument is checked.
            require(!Files.exists(verifiedPath, LinkOption.NOFOLLOW_LINKS)) {
                "A verified OSS staging object is immutable"
            }
            // The bound is written as sourceOffset <= size - byteCount so it can't overflow Int;
            // e.g. size 10 and offset 4 pass with count 6 but fail with count 7.
            require(
                destinationOffsetBytes >= 0L &&
                    sourceOffset >= 0 &&
                    byteCount >= 0 &&
                    sourceOffset <= source.size - byteCount,
            )
            val current = requireRegularFile(partPath).size()
            // Writes must land exactly at the current end; a 100-byte part accepts offset 100
            // only, so gaps and overwrites are rejected.
            require(destinationOffsetBytes == current) {
                "Only append writes are accepted"
            }
            // addExact throws on Long overflow instead of wrapping past the bound check below.
            val newSize = Math.addExact(destinationOffsetBytes, byteCount.toLong())
            require(newSize <= binding.sizeBytes) {
                "OSS staging write exceeds its bound object"
            }
            checkedChannel(partPath, StandardOpenOption.WRITE).use { channel ->
                channel.position(destinationOffsetBytes)
                val buffer = ByteBuffer.wrap(source, sourceOffset, byteCount)
                // FileChannel.write may write fewer bytes than remain, so it loops, and a
                // zero-byte write fails instead of spinning.
                while (buffer.hasRemaining()) {
                    val written = channel.write(buffer)
                    check(written > 0) { "OSS staging write made no progress" }
                }
            }
            require(requireRegularFile(partPath).size() == newSize)
        }
    }

    override suspend fun read(
        sourceOffsetBytes: Long,
        destination: ByteArray,
        destinationOffset: Int,
        byteCount: Int,
    ): Int = ioLocked {
        require(
            sourceOffsetBytes >= 0L &&
                destinationOffset >= 0 &&
                byteCount >= 0 &&
                destinationOffset <= destination.size - byteCount,
        )
        val path = activePath()
        val before = requireRegularFile(path)
        if (byteCount == 0 || sourceOffsetBytes >= before.size()) return@ioLocked 0
        // The count is clamped to the bytes present at the snapshot; e.g. size 100, offset 90 and
        // count 32 give 10.
        val expected = minOf(byteCount.toLong(), before.size() - sourceOffsetBytes).toInt()
        checkedChannel(path, StandardOpenOption.READ).use { channel ->
            channel.position(sourceOffsetBytes)
            val buffer = ByteBuffer.wrap(destination, destinationOffset, expected)
            while (buffer.hasRemaining()) {
                val read = channel.read(buffer)
                // An early end of file stops the loop, so the result can be smaller than expected.
                if (read < 0) break
                check(read > 0) { "OSS staging read made no progress" }
            }
            buffer.position() - destinationOffset
        }.also {
            // If size, modification time or file key differ from the snapshot taken before
            // reading, the call throws instead of returning bytes from a changed file.
            require(sameFileIdentity(before, requireRegularFile(path))) {
                "OSS staging object changed while it was read"
            }
        }
    }

    override suspend fun truncate(sizeBytes: Long) {
        ioLocked {
            require(sizeBytes >= 0L)
            // For a verified object, truncation succeeds only as a no-op at its exact size.
            if (Files.exists(verifiedPath, LinkOption.NOFOLLOW_LINKS)) {
                require(sizeBytes == requireRegularFile(verifiedPath).size()) {
                    "A verified OSS staging object is immutable"
                }
                return@ioLocked
            }
            val current = requireRegularFile(partPath).size()
            // Truncation may only shrink and never past the bound size; force(true) then makes the
            // new length durable.
            require(sizeBytes <= current && sizeBytes <= binding.sizeBytes)
            checkedChannel(partPath, StandardOpenOption.WRITE).use { channel ->
                channel.truncate(sizeBytes)
                channel.force(true)
            }
            require(requireRegularFile(partPath).size() == sizeBytes)
        }
    }

    override suspend fun flush() {
        ioLocked {
            checkedChannel(activePath(), StandardOpenOption.WRITE).use { channel ->
                channel.force(true)
            }
        }
    }

    /**
     * Moves a size- and hash-exact `.part` to the verified path. When the verified path already
     * holds the exact object, any leftover `.part` file is deleted instead.
     */
    suspend fun promoteVerified(): AppPrivateVerifiedOssObject? = ioLocked {
        // An existing verified file is reused only while it still matches, and a leftover part is
        // then removed.
        if (Files.exists(verifiedPath, LinkOption.NOFOLLOW_LINKS)) {
            if (!hasExactIdentity(verifiedPath)) return@ioLocked null
            if (Files.exists(partPath, LinkOption.NOFOLLOW_LINKS)) {
                requireRegularFile(partPath)
                Files.delete(partPath)
            }
            return@ioLocked receipt()
        }
        // A missing or mismatched part yields null and is left in place.
        if (
            !Files.exists(partPath, LinkOption.NOFOLLOW_LINKS) ||
            !hasExactIdentity(partPath)
        ) {
            return@ioLocked null
        }
        // The part's bytes are forced to storage before they appear under the verified name.
        checkedChannel(partPath, StandardOpenOption.WRITE).use { channel ->
            channel.force(true)
        }
        try {
            // Without atomic move support the result is null and the part stays where it was.
            Files.move(partPath, verifiedPath, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            return@ioLocked null
        }
        // The moved file is hashed again before a receipt is issued.
        if (!hasExactIdentity(verifiedPath)) return@ioLocked null
        receipt()
    }

    private fun activePath(): Path = when {
        Files.exists(verifiedPath, LinkOption.NOFOLLOW_LINKS) -> verifiedPath
        else -> partPath
    }

    // True when the file has the bound size and SHA-256 and did not change while it was hashed.
    private fun hasExactIdentity(path: Path): Boolean {
        val before = requireRegularFile(path)
        if (before.size() != binding.sizeBytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        checkedChannel(path, StandardOpenOption.READ).use { channel ->
            val buffer = ByteBuffer.allocate(256 * 1024)
            while (true) {
                buffer.clear()
                val read = channel.read(buffer)
                if (read < 0) break
                check(read > 0) { "OSS staging verification made no progress" }
                digest.update(buffer.array(), 0, read)
            }
        }
        val after = requireRegularFile(path)
        if (!sameFileIdentity(before, after)) return false
        val actual = Sha256Digest.parse(digest.digest().toLowerHex())
        return actual == binding.sha256
    }

    /**
     * The receipt is built from the binding, and callers get it only after a hash match.
     */
    private fun receipt() = AppPrivateVerifiedOssObject(
        objectId = binding.objectId,
        sizeBytes = binding.sizeBytes,
        sha256 = binding.sha256,
        privateFile = verifiedPath,
    )

    /**
     * operation must not call ioLocked again, because the coroutine Mutex is not reentrant and
     * would wait on itself.
     */
    private suspend fun <T> ioLocked(operation: () -> T): T = withContext(Dispatchers.IO) {
        mutex.withLock { operation() }
    }
}
