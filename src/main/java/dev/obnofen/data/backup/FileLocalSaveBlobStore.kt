package dev.obnofen.data.backup

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.LocalSaveBlobStore
import dev.obnofen.core.backup.save.SaveBlobDescriptor
import dev.obnofen.core.backup.save.SaveBlobPutRequest
import dev.obnofen.core.backup.save.SaveBlobPutResult
import dev.obnofen.core.backup.save.SaveBlobReadRequest
import dev.obnofen.core.backup.save.SaveBlobReadResult
import dev.obnofen.core.backup.save.SaveBlobStoreFailure
import dev.obnofen.core.backup.save.SaveBlobVerifyResult
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Content-addressed save blobs on the local file system: `<root>/<sha256>.<size>.blob`. A blob is
 * written to a temporary file, hashed while written and moved into place only when size and
 * digest match its descriptor. Exceptions thrown by a put's source propagate to the caller.
 */
class FileLocalSaveBlobStore(
    root: Path,
    private val nowEpochMillis: () -> Long = System::currentTimeMillis,
) : LocalSaveBlobStore {
    private val root: Path = root.toAbsolutePath().normalize()

    override suspend fun put(request: SaveBlobPutRequest): SaveBlobPutResult = withContext(Dispatchers.IO) {
        val blob = request.blob
        if (storedIntact(blob) == true) return@withContext SaveBlobPutResult.AlreadyPresentVerified(blob)
        val temporary = root.resolve(".${UUID.randomUUID()}.tmp")
        val channel = try {
            Files.createDirectories(root)
            FileChannel.open(temporary, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
        } catch (_: IOException) {
            return@withContext SaveBlobPutResult.Unavailable(SaveBlobStoreFailure.IO_FAILURE)
        }
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(BUFFER_BYTES)
            var written = 0L
            channel.use {
                while (written < blob.sizeBytes) {
                    val wanted = minOf(buffer.size.toLong(), blob.sizeBytes - written).toInt()
                    // The source's own exceptions propagate to the caller unchanged.
                    val read = request.source.read(written, buffer, 0, wanted)
                    if (read <= 0 || read > wanted) {
                        return@withContext SaveBlobPutResult.Rejected(SaveBlobStoreFailure.SOURCE_CHANGED)
                    }
                    digest.update(buffer, 0, read)
                    if (!storeIo { val bytes = ByteBuffer.wrap(buffer, 0, read); while (bytes.hasRemaining()) channel.write(bytes) }) {
                        return@withContext SaveBlobPutResult.Unavailable(SaveBlobStoreFailure.IO_FAILURE)
                    }
                    written += read
                }
                if (!storeIo { channel.force(true) }) return@withContext SaveBlobPutResult.Unavailable(SaveBlobStoreFailure.IO_FAILURE)
            }
            if (Sha256Digest.parse(digest.digest().toHex()) != blob.sha256) {
                return@withContext SaveBlobPutResult.Rejected(SaveBlobStoreFailure.INTEGRITY_FAILED)
            }
            val destination = pathFor(blob)
            val moved = storeIo {
                Files.deleteIfExists(destination)
                try {
                    Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(temporary, destination)
                }
            }
            if (moved) SaveBlobPutResult.Stored(blob) else SaveBlobPutResult.Unavailable(SaveBlobStoreFailure.IO_FAILURE)
        } finally {
            runCatching { Files.deleteIfExists(temporary) }
        }
    }

    override suspend fun verify(blob: SaveBlobDescriptor): SaveBlobVerifyResult = withContext(Dispatchers.IO) {
        when (storedIntact(blob)) {
            true -> SaveBlobVerifyResult.Verified(blob, maxOf(0L, nowEpochMillis()))
            false -> SaveBlobVerifyResult.Corrupt
            null -> if (Files.exists(pathFor(blob), LinkOption.NOFOLLOW_LINKS)) {
                SaveBlobVerifyResult.Unavailable(SaveBlobStoreFailure.IO_FAILURE)
            } else {
                SaveBlobVerifyResult.Missing
            }
        }
    }

    override suspend fun readRange(request: SaveBlobReadRequest): SaveBlobReadResult = withContext(Dispatchers.IO) {
        val path = pathFor(request.blob)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return@withContext SaveBlobReadResult.Missing
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return@withContext SaveBlobReadResult.Corrupt
        try {
            if (Files.size(path) != request.blob.sizeBytes) return@withContext SaveBlobReadResult.Corrupt
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(BUFFER_BYTES)
            var copied = 0L
            FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                while (copied < request.range.lengthBytes) {
                    val wanted = minOf(buffer.size.toLong(), request.range.lengthBytes - copied).toInt()
                    val read = channel.read(ByteBuffer.wrap(buffer, 0, wanted), request.range.offsetBytes + copied)
                    if (read <= 0) return@withContext SaveBlobReadResult.Corrupt
                    digest.update(buffer, 0, read)
                    request.sink.write(copied, buffer, 0, read)
                    copied += read
                }
            }
            SaveBlobReadResult.Read(request.range, copied, Sha256Digest.parse(digest.digest().toHex()))
        } catch (error: CancellationException) {
            throw error
        } catch (_: IOException) {
            SaveBlobReadResult.Unavailable(SaveBlobStoreFailure.IO_FAILURE)
        }
    }

    /** True when the stored file has the blob's size and digest, false when it differs, null when absent or unreadable. */
    private fun storedIntact(blob: SaveBlobDescriptor): Boolean? {
        val path = pathFor(blob)
        return try {
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return null
            if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) != blob.sizeBytes) return false
            val digest = MessageDigest.getInstance("SHA-256")
            Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS).use { input ->
                val buffer = ByteArray(BUFFER_BYTES)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                }
            }
            Sha256Digest.parse(digest.digest().toHex()) == blob.sha256
        } catch (_: IOException) {
            null
        }
    }

    private inline fun storeIo(block: () -> Unit): Boolean = try {
        block()
        true
    } catch (_: IOException) {
        false
    }

    private fun pathFor(blob: SaveBlobDescriptor): Path =
        root.resolve("${blob.sha256.value}.${blob.sizeBytes}.blob").normalize().also { require(it.parent == root) }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it.toInt() and 0xff) }

    private companion object {
        const val BUFFER_BYTES = 64 * 1024
    }
}
