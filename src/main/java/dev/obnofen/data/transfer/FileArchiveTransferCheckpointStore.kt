/*
 * Keeps one checkpoint file per transfer task in its own subdirectory, and serializes reads and
 * compare-and-set writes through one lock. store re-reads the current file through readLocked and
 * checks the caller's expected revision against it. Only then does it write a temporary file,
 * force it to disk and move it over the target. readLocked sorts a file into Missing, Corrupt,
 * Unavailable or Found, and store maps those results to write results. Both paths refuse symbolic
 * links.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.TransferTaskId
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.UUID

class FileArchiveTransferCheckpointStore(root: Path) : ArchiveTransferCheckpointStore {
    /**
     * The directory is made absolute and normalized so the parent comparison in path can match it
     * exactly.
     */
    private val directory = root.toAbsolutePath().normalize().resolve("archive-object-transfer-v1")
    private val lock = Any()

    init {
        Files.createDirectories(directory)
        require(!Files.isSymbolicLink(directory)) { "Transfer checkpoint directory cannot be a symlink" }
    }

    override suspend fun read(taskId: TransferTaskId): ArchiveTransferCheckpointRead = synchronized(lock) {
        readLocked(taskId)
    }

    override suspend fun store(
        checkpoint: ArchiveObjectTransferCheckpoint,
        expectedRevision: Long?,
    ): ArchiveTransferCheckpointWrite = synchronized(lock) {
        val current = readLocked(checkpoint.taskId)
        // This stays null unless a valid checkpoint was found, so a Conflict against a missing
        // file reports null.
        val currentRevision = (current as? ArchiveTransferCheckpointRead.Found)?.checkpoint?.revision
        when (current) {
            is ArchiveTransferCheckpointRead.Unavailable -> return@synchronized ArchiveTransferCheckpointWrite.Unavailable
            is ArchiveTransferCheckpointRead.Corrupt -> return@synchronized ArchiveTransferCheckpointWrite.Rejected
            else -> Unit
        }
        // A null expected revision means create-only: for example, a Found checkpoint at revision
        // 3 yields Conflict(3).
        if (expectedRevision == null) {
            if (current !is ArchiveTransferCheckpointRead.Missing) {
                return@synchronized ArchiveTransferCheckpointWrite.Conflict(currentRevision)
            }
        } else if (currentRevision != expectedRevision) {
            return@synchronized ArchiveTransferCheckpointWrite.Conflict(currentRevision)
        }
        // The new revision must be exactly one more than the expected one, so expected 4 requires
        // 5. At Long.MAX_VALUE, nextRevision is null and every revision is rejected.
        if (expectedRevision != null && checkpoint.revision != expectedRevision.nextRevision()) {
            return@synchronized ArchiveTransferCheckpointWrite.Rejected
        }
        // A newly created checkpoint must start at revision 0.
        if (expectedRevision == null && checkpoint.revision != 0L) {
            return@synchronized ArchiveTransferCheckpointWrite.Rejected
        }

        val target = path(checkpoint.taskId)
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS) && Files.isSymbolicLink(target)) {
            return@synchronized ArchiveTransferCheckpointWrite.Rejected
        }
        // Write to a uniquely named temporary file first, then move it over the target.
        val temporary = directory.resolve(".${checkpoint.taskId.value}.${UUID.randomUUID()}.tmp")
        try {
            val bytes = ArchiveTransferCheckpointCodec.encode(checkpoint)
            FileChannel.open(
                temporary,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            ).use { channel ->
                val buffer = ByteBuffer.wrap(bytes)
                // A single write may not drain the buffer, so the loop repeats until every byte is
                // written.
                while (buffer.hasRemaining()) channel.write(buffer)
                // Flushing before the move keeps a crash from leaving the target renamed but
                // without its contents.
                channel.force(true)
            }
            try {
                Files.move(
                    temporary,
                    target,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // If the file system cannot move atomically, a plain replacing move is used
                // instead.
                Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING)
            }
            forceDirectoryBestEffort()
            ArchiveTransferCheckpointWrite.Stored(checkpoint)
        } catch (_: Exception) {
            // On any failure the temporary file is removed, and the write is reported as
            // Unavailable.
            runCatching { Files.deleteIfExists(temporary) }
            ArchiveTransferCheckpointWrite.Unavailable
        }
    }

    private fun readLocked(taskId: TransferTaskId): ArchiveTransferCheckpointRead {
        val target = path(taskId)
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return ArchiveTransferCheckpointRead.Missing
        }
        if (Files.isSymbolicLink(target) || !Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS)) {
            return ArchiveTransferCheckpointRead.Corrupt
        }
        return try {
            val size = Files.size(target)
            // Only sizes from 1 to 131,116 bytes are decoded. Empty or larger files count as
            // Corrupt without being read.
            if (size !in 1L until 131_117L) {
                return ArchiveTransferCheckpointRead.Corrupt
            }
            // A file whose decoded task id differs from the requested one counts as Corrupt.
            ArchiveTransferCheckpointRead.Found(
                ArchiveTransferCheckpointCodec.decode(Files.readAllBytes(target))
                    .takeIf { it.taskId == taskId }
                    ?: return ArchiveTransferCheckpointRead.Corrupt,
            )
        } catch (_: IllegalArgumentException) {
            // Errors the decoder raises as IllegalArgumentException mean bad content, while other
            // exceptions mean the file could not be read.
            ArchiveTransferCheckpointRead.Corrupt
        } catch (_: Exception) {
            ArchiveTransferCheckpointRead.Unavailable
        }
    }

    /**
     * A task id that resolves outside the directory fails the require. Callers invoke this outside
     * their try blocks, so the exception reaches the caller.
     */
    private fun path(taskId: TransferTaskId): Path =
        directory.resolve("${taskId.value}.checkpoint").also { require(it.parent == directory) }

    private fun Long.nextRevision(): Long? = try {
        Math.addExact(this, 1)
    } catch (_: ArithmeticException) {
        null
    }

    /**
     * Errors are ignored, since not every platform lets a directory be opened and forced.
     */
    private fun forceDirectoryBestEffort() {
        runCatching {
            FileChannel.open(directory, StandardOpenOption.READ).use { channel -> channel.force(true) }
        }
    }
}
