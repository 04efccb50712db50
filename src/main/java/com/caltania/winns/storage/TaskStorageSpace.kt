/*
 * Keeps one small binary record per task describing a storage shortfall, and lets callers list,
 * report, dismiss, clear and recheck those records. Every public operation runs on the IO
 * dispatcher and holds a lock shared by all instances that use the same normalized directory, so
 * record reads and writes never interleave within the process. Each change bumps a shared version
 * counter exposed as notifications, which tells observers to query pendingRequests again. The
 * companion builds a StorageSpaceRequiredException in two ways: from a pre-check of free space
 * plus a reserve, or from an out-of-space IOException found in a cause chain.
 */
package com.caltania.winns.storage

import android.content.Context
import com.caltania.winns.backup.archive.androidUsableSpaceBytes
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class TaskStorageSpace internal constructor(
    private val directory: Path,
    private val availableBytes: (Path) -> Long,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    constructor(context: Context) : this(
        directory = context.applicationContext.noBackupFilesDir.toPath().resolve("task-space-requests-v1"),
        availableBytes = ::androidUsableSpaceBytes,
    )

    /**
     * The key is the absolute, normalized path, so instances built from "a/../dir" and "dir" share
     * one lock and one counter. Entries are never removed from states.
     */
    private val shared = states.computeIfAbsent(directory.toAbsolutePath().normalize().toString()) { Shared() }
    val notifications: StateFlow<Long> = shared.version

    /**
     * Dismissed records stay on disk but are left out here. The list comes from readAll sorted
     * oldest first.
     */
    suspend fun pendingRequests(): List<StorageSpaceRequest> = withContext(Dispatchers.IO) {
        synchronized(shared.lock) { readAll().filter { !it.dismissed } }
    }

    suspend fun report(taskId: String, title: String, failure: StorageSpaceRequiredException) =
        withContext(Dispatchers.IO) {
            synchronized(shared.lock) {
                // Reading the previous record keeps its original creation time, so a task that is
                // reported again keeps its place in the list while any earlier dismissal is
                // cleared.
                val existing = read(taskId)
                write(StorageSpaceRequest(
                    taskId = taskId,
                    title = title,
                    volumePath = failure.volumePath.toAbsolutePath().normalize(),
                    requiredBytes = failure.requiredBytes,
                    availableBytes = failure.availableBytes,
                    phase = failure.phase,
                    createdAtEpochMillis = existing?.createdAtEpochMillis ?: clock().coerceAtLeast(0L),
                    dismissed = false,
                ))
                changed()
            }
        }

    suspend fun dismiss(taskId: String): Unit? = withContext(Dispatchers.IO) {
        synchronized(shared.lock) {
            // Returns null without signalling a change when no readable record for this id exists.
            val existing = read(taskId) ?: return@synchronized null
            write(existing.copy(dismissed = true))
            changed()
        }
    }

    suspend fun clear(taskId: String) = withContext(Dispatchers.IO) {
        synchronized(shared.lock) { Files.deleteIfExists(recordPath(taskId)); changed() }
    }

    suspend fun recheck(taskId: String): Boolean = withContext(Dispatchers.IO) {
        synchronized(shared.lock) {
            val existing = read(taskId) ?: return@synchronized false
            // Free space is measured on the nearest existing ancestor of the recorded volume,
            // because the target folder may not exist yet. The refreshed figure is saved even when
            // space is still short. Example: required 1000 and available now 1500 returns true.
            val available = availableBytes(existingAncestor(existing.volumePath)).coerceAtLeast(0L)
            write(existing.copy(availableBytes = available))
            changed()
            available >= existing.requiredBytes
        }
    }

    private fun readAll(): List<StorageSpaceRequest> {
        // A missing or symlinked directory reads as having no records.
        if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(directory)) {
            return emptyList()
        }
        return Files.newDirectoryStream(directory, "*.space").use { stream ->
            stream.mapNotNull(::readFile).sortedBy { it.createdAtEpochMillis }
        }
    }

    /**
     * takeIf rejects a file at this hash path that holds a different task id.
     */
    private fun read(taskId: String): StorageSpaceRequest? =
        readFile(recordPath(taskId))?.takeIf { it.taskId == taskId }

    private fun readFile(path: Path): StorageSpaceRequest? {
        // Files over 32 KiB are rejected before any parsing.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) || Files.size(path) > 32 * 1024) return null
        // Malformed or truncated records are ignored.
        return runCatching {
            DataInputStream(Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS)).use { stream ->
                require(stream.readUTF() == "WINNS_SPACE_1")
                val taskId = stream.readUTF()
                val title = stream.readUTF()
                val volume = Paths.get(stream.readUTF())
                val required = stream.readLong()
                val available = stream.readLong()
                val phase = StorageSpacePhase.valueOf(stream.readUTF())
                val created = stream.readLong()
                val dismissed = stream.readBoolean()
                // The stream must end here, so any trailing bytes make the record invalid.
                require(stream.read() == -1)
                require(required >= 0 && available >= 0 && volume.isAbsolute)
                StorageSpaceRequest(taskId, title, volume, required, available, phase, created, dismissed)
            }
        }.getOrNull()
    }

    private fun write(request: StorageSpaceRequest) {
        Files.createDirectories(directory)
        require(Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(directory))
        val target = recordPath(request.taskId)
        // The record is written to a temp file, forced to disk and then atomically renamed, so
        // readers only ever see a complete old or new record. The finally block removes the temp
        // file if any step fails; after a successful move, deleteIfExists finds nothing to delete.
        val temp = Files.createTempFile(directory, ".space-", ".tmp")
        try {
            DataOutputStream(Files.newOutputStream(temp)).use { stream ->
                stream.writeUTF("WINNS_SPACE_1")
                stream.writeUTF(request.taskId)
                // The title is cut to 1024 characters because writeUTF only accepts strings whose
                // encoding fits in 65535 bytes.
                stream.writeUTF(request.title.take(1024))
                stream.writeUTF(request.volumePath.toString())
                stream.writeLong(request.requiredBytes)
                stream.writeLong(request.availableBytes)
                stream.writeUTF(request.phase.name)
                stream.writeLong(request.createdAtEpochMillis)
                stream.writeBoolean(request.dismissed)
            }
            FileChannel.open(temp, StandardOpenOption.WRITE).use { it.force(true) }
            Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(temp) }
    }

    // Record file name is the hex SHA-256 of the task id.
    private fun recordPath(taskId: String): Path {
        // The id must be 1 to 192 characters from a fixed set. Otherwise an
        // IllegalArgumentException escapes from every public method that uses this path.
        require(Regex("[A-Za-z0-9][A-Za-z0-9._:-]{0,191}").matches(taskId))
        val key = MessageDigest.getInstance("SHA-256").digest(taskId.toByteArray())
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        return directory.resolve("$key.space")
    }

    /**
     * This is only called while the lock is held, so each mutation increments the counter exactly
     * once.
     */
    private fun changed() { shared.version.value += 1 }
    private class Shared { val lock = Any(); val version = MutableStateFlow(0L) }

    companion object {
        private val states = ConcurrentHashMap<String, Shared>()
        fun requireAvailable(
            path: Path,
            additionalBytes: Long,
            phase: StorageSpacePhase,
            availableBytes: (Path) -> Long = ::androidUsableSpaceBytes,
            reserveBytes: Long = 268435456L, // 256 MiB
        ) {
            require(additionalBytes >= 0 && reserveBytes >= 0)
            // Example: additionalBytes of 1 GiB plus the default 256 MiB reserve requires 1.25
            // GiB. The saturating add caps at Long.MAX_VALUE instead of wrapping to a negative
            // value.
            val required = additionalBytes.saturatingAdd(reserveBytes)
            val available = availableBytes(existingAncestor(path)).coerceAtLeast(0L)
            if (available < required) throw StorageSpaceRequiredException(required, available, path, phase)
        }

        fun fromNoSpace(
            failure: Throwable,
            path: Path,
            phase: StorageSpacePhase,
            availableBytes: (Path) -> Long = ::androidUsableSpaceBytes,
        ): StorageSpaceRequiredException? {
            // At most 16 links of the cause chain are walked, which also bounds self-referencing
            // chains.
            val causes = generateSequence(failure) { it.cause }.take(16).toList()
            // A StorageSpaceRequiredException already in the chain is returned unchanged, keeping
            // its original figures.
            causes.filterIsInstance<StorageSpaceRequiredException>().firstOrNull()?.let { return it }
            // Otherwise only IOException messages mentioning ENOSPC or "No space left on device"
            // count; any other failure returns null.
            if (causes.none { cause ->
                cause is IOException &&
                    (cause.message?.contains("ENOSPC", ignoreCase = true) == true ||
                        cause.message?.contains("No space left on device", ignoreCase = true) == true)
            }) return null
            // The real need is unknown, so the request asks for current free space plus 256 MiB.
            // For example, 100 MiB free becomes 356 MiB required.
            val available = availableBytes(existingAncestor(path)).coerceAtLeast(0L)
            return StorageSpaceRequiredException(
                available.saturatingAdd(268435456L),
                available,
                path,
                phase,
                failure,
            )
        }

        private fun Long.saturatingAdd(other: Long): Long =
            if (Long.MAX_VALUE - this >= other) this + other else Long.MAX_VALUE

        private fun existingAncestor(path: Path): Path {
            var current: Path = path.toAbsolutePath().normalize()
            // Climbs to parent paths until one exists. The root has no parent, so a path with no
            // existing ancestor throws IOException.
            while (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                current = current.parent ?: throw IOException("存储目录不可用")
            }
            // Only the ancestor that was found is checked for being a symbolic link.
            if (Files.isSymbolicLink(current)) throw IOException("存储目录不能是符号链接")
            return current
        }
    }
}
