/*
 * Hashes a scanned save file and later serves byte ranges of it, checking the file's identity and
 * the caller's authorization before and after the reads. hash streams the file once and builds two
 * results: a whole-file SHA-256 and a list of chunk descriptors, each at most blobChunkBytes long
 * with its own digest. source wraps one of those chunks, together with its starting offset in the
 * file, as a SaveBlobByteSource. Each read on it reopens the file and rechecks the identity. hash
 * reports problems as FileHashResult.Failure values, while range reads throw IOException
 * subclasses.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveBlobByteSource
import dev.obnofen.core.backup.save.SaveBlobDescriptor
import dev.obnofen.data.save.scan.FileSafety
import dev.obnofen.data.save.scan.PathInspection
import dev.obnofen.data.save.scan.SaveExecutionLimits
import dev.obnofen.data.save.scan.SaveScanFailure
import dev.obnofen.data.save.scan.ScannedSaveFile
import dev.obnofen.data.save.scan.StableFileIdentity
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

internal class StableFileReader(private val limits: SaveExecutionLimits) {
    /**
     * authorizationValid is checked before opening the file, before every channel read, and again
     * before the final identity check, so expiry during a long read stops it early.
     */
    fun hash(scanned: ScannedSaveFile, authorizationValid: () -> Boolean): FileHashResult {
        return try {
            if (!authorizationValid()) {
                FileHashResult.Failure(SaveScanFailure.AUTHORIZATION_EXPIRED)
            } else {
                // The identity returned here is what the end of the read is compared against. When
                // it does not match, identityFailure inspects the path again to pick the reason.
                val before = requireSameIdentity(scanned.sourcePath, scanned.identity)
                    ?: return FileHashResult.Failure(identityFailure(scanned.sourcePath))
                val total = MessageDigest.getInstance("SHA-256")
                val chunks = mutableListOf<SaveBlobDescriptor>()
                var chunk = MessageDigest.getInstance("SHA-256")
                var chunkBytes = 0L
                var totalBytes = 0L
                FileChannel.open(
                    scanned.sourcePath,
                    StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS,
                ).use { channel ->
                    val buffer = ByteBuffer.allocate(limits.ioBufferBytes)
                    while (true) {
                        if (!authorizationValid()) return FileHashResult.Failure(SaveScanFailure.AUTHORIZATION_EXPIRED)
                        buffer.clear()
                        val read = channel.read(buffer)
                        if (read < 0) break
                        if (read == 0) continue
                        buffer.flip()
                        val bytes = ByteArray(read)
                        buffer.get(bytes)
                        total.update(bytes)
                        var index = 0
                        // Splits each read across chunk boundaries. With blobChunkBytes 4,
                        // chunkBytes 3 and a 6-byte read, the steps are count 1 (closes a chunk),
                        // count 4 (closes another) and count 1 (leaves chunkBytes 1).
                        while (index < bytes.size) {
                            val capacity = limits.blobChunkBytes - chunkBytes
                            val count = minOf(capacity, (bytes.size - index).toLong()).toInt()
                            chunk.update(bytes, index, count)
                            chunkBytes += count.toLong()
                            // Overflow throws ArithmeticException, which the catch below reports
                            // as BYTE_LIMIT.
                            totalBytes = Math.addExact(totalBytes, count.toLong())
                            index += count
                            if (chunkBytes == limits.blobChunkBytes.toLong()) {
                                chunks += SaveBlobDescriptor(sizeBytes = chunkBytes, sha256 = chunk.finishSha256())
                                chunk = MessageDigest.getInstance("SHA-256")
                                chunkBytes = 0L
                            }
                        }
                    }
                }
                // Emits the trailing partial chunk. An empty file ends with no chunks at all.
                if (chunkBytes > 0) chunks += SaveBlobDescriptor(sizeBytes = chunkBytes, sha256 = chunk.finishSha256())
                // A byte count that differs from the pre-read identity's size means the file
                // changed while it was being read.
                if (totalBytes != before.sizeBytes || totalBytes > limits.maximumFileBytes) {
                    return FileHashResult.Failure(SaveScanFailure.SOURCE_CHANGED)
                }
                if (!authorizationValid()) return FileHashResult.Failure(SaveScanFailure.AUTHORIZATION_EXPIRED)
                // The identity must still equal the one taken before reading, so a replaced or
                // modified file is rejected even when its length matches.
                requireSameIdentity(scanned.sourcePath, before)
                    ?: return FileHashResult.Failure(SaveScanFailure.SOURCE_CHANGED)
                FileHashResult.Success(
                    HashedSaveFile(
                        scanned = scanned,
                        sha256 = total.finishSha256(),
                        chunks = chunks,
                    )
                )
            }
        } catch (_: ArithmeticException) {
            FileHashResult.Failure(SaveScanFailure.BYTE_LIMIT)
        } catch (_: IOException) {
            // Any I/O error during the read is reported as the source having changed.
            FileHashResult.Failure(SaveScanFailure.SOURCE_CHANGED)
        } catch (_: SecurityException) {
            FileHashResult.Failure(SaveScanFailure.INACCESSIBLE)
        }
    }

    /**
     * Does no I/O itself. Checks happen only when the returned source is read.
     */
    fun source(
        path: Path,
        expectedIdentity: StableFileIdentity,
        baseOffset: Long,
        blob: SaveBlobDescriptor,
        authorizationValid: () -> Boolean,
    ): SaveBlobByteSource = StableRangeSource(path, expectedIdentity, baseOffset, blob, authorizationValid)

    /**
     * Returns the current identity only if the path inspects as a regular file and its identity
     * equals expected. Otherwise it returns null.
     */
    private fun requireSameIdentity(path: Path, expected: StableFileIdentity): StableFileIdentity? =
        (FileSafety.inspect(path) as? PathInspection.RegularFile)?.identity?.takeIf { it == expected }

    /**
     * Inspects the path again, so the reason reflects its state now. A regular file whose identity
     * differs falls through to SOURCE_CHANGED.
     */
    private fun identityFailure(path: Path): SaveScanFailure = when (FileSafety.inspect(path)) {
        PathInspection.SymbolicLink -> SaveScanFailure.SYMBOLIC_LINK
        PathInspection.Special -> SaveScanFailure.SPECIAL_FILE
        PathInspection.MultipleHardLinks -> SaveScanFailure.HARD_LINK
        PathInspection.UnverifiableIdentity -> SaveScanFailure.UNVERIFIABLE_IDENTITY
        is PathInspection.Unavailable -> SaveScanFailure.INACCESSIBLE
        else -> SaveScanFailure.SOURCE_CHANGED
    }

    private inner class StableRangeSource(
        private val path: Path,
        private val expectedIdentity: StableFileIdentity,
        private val baseOffset: Long,
        private val blob: SaveBlobDescriptor,
        private val authorizationValid: () -> Boolean,
    ) : SaveBlobByteSource {
        /**
         * Size and digest come from the descriptor recorded during hash, not from the file as it
         * is now.
         */
        override val sizeBytes: Long = blob.sizeBytes
        override val sha256: Sha256Digest = blob.sha256

        override suspend fun read(
            sourceOffsetBytes: Long,
            destination: ByteArray,
            destinationOffset: Int,
            byteCount: Int,
        ): Int {
            if (!authorizationValid()) throw AuthorizationExpiredIOException()
            require(sourceOffsetBytes >= 0 && destinationOffset >= 0 && byteCount >= 0)
            require(destinationOffset.toLong() + byteCount <= destination.size)
            // A read at or past the end returns 0, but only after confirming authorization and
            // identity still hold.
            if (sourceOffsetBytes >= sizeBytes) {
                if (!authorizationValid()) throw AuthorizationExpiredIOException()
                if (requireSameIdentity(path, expectedIdentity) == null) throw SourceChangedIOException()
                return 0
            }
            if (requireSameIdentity(path, expectedIdentity) == null) throw SourceChangedIOException()
            // Clamps the read to the blob. With sizeBytes 10, offset 7 and byteCount 8, count is
            // 3.
            val count = minOf(byteCount.toLong(), sizeBytes - sourceOffsetBytes).toInt()
            // A fresh channel is opened on every call, and a single read may return fewer than
            // count bytes. The actual number is returned.
            val read = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                channel.position(Math.addExact(baseOffset, sourceOffsetBytes))
                channel.read(ByteBuffer.wrap(destination, destinationOffset, count))
            }
            if (!authorizationValid()) throw AuthorizationExpiredIOException()
            // A read of zero or end-of-file while bytes are still expected means the file is
            // shorter than recorded.
            if ((read <= 0 && count > 0) || requireSameIdentity(path, expectedIdentity) == null) {
                throw SourceChangedIOException()
            }
            return read
        }
    }
}

/**
 * Lowercase hex with two characters per byte. For example, byte -1 becomes "ff" and byte 10
 * becomes "0a".
 */
private fun MessageDigest.finishSha256(): Sha256Digest = Sha256Digest.parse(digest().joinToString("") {
    ((it.toInt() and 0xff).toString(16).padStart(2, '0'))
})
