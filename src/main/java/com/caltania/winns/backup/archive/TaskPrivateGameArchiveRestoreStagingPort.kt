/*
 * Keeps restore staging files for each task under one root: every task gets a subdirectory named
 * by its id, and every request maps to a "<kind>-<digest>.part" file. The digest binds the task,
 * kind, object key, size and hash. open creates the directories and wraps the file in a byte
 * target. tryReservePrefetch checks free space against the materialization budget and grants at
 * most one prefetch lease at a time per instance. discard and cleanupTask remove files and report
 * failure as false instead of throwing. Path helpers reject symlinked components and any id or
 * name that would resolve outside its parent directory.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.data.transfer.ArchiveRestorePrefetchLease
import dev.obnofen.data.transfer.ArchiveRestoreStagingKind
import dev.obnofen.data.transfer.ArchiveRestoreStagingRequest
import dev.obnofen.data.transfer.GameArchiveMaterializationSpaceBudget
import dev.obnofen.data.transfer.GameArchiveRestoreStagingPort
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
internal class TaskPrivateGameArchiveRestoreStagingPort(
    stagingRoot: Path,
    private val usableSpaceBytes: (Path) -> Long = ::androidUsableSpaceBytes,
    private val storageVolumeId: (Path) -> String = { "unknown" },
    private val prefetchReserveBytes: Long = 256L * 1024L * 1024L,
    private val rangeWriterChannel: (Path) -> FileChannel = ::openRangeWriterChannel,
) : GameArchiveRestoreStagingPort {

    // The root is made absolute and normalized so the parent equality checks in taskDirectory and
    // stagingPath compare like with like.
    private val root = stagingRoot.toAbsolutePath().normalize()
    private val prefetchLock = Any()
    // This flag is read and written only under prefetchLock. It is true while any lease from this
    // instance is unreleased, whatever request the lease was granted for.
    private var prefetchActive = false

    init {
        require(prefetchReserveBytes >= 0L)
    }

    override suspend fun open(request: ArchiveRestoreStagingRequest): TaskPrivateArchiveByteTarget =
        withContext(Dispatchers.IO) {
            // Sizes run from 1 byte to 1 GiB (1024 × 1024 × 1024) inclusive. A zero or larger size
            // fails before any directory is created.
            require(request.sizeBytes in 1L..1_073_741_824L)
            ensurePrivateDirectory(root)
            val taskDirectory = taskDirectory(request.restoreTaskId)
            ensurePrivateDirectory(taskDirectory)
            val staging = stagingPath(taskDirectory, request)
            TaskPrivateArchiveByteTarget(
                staging.first,
                request,
                "archive-staging-${staging.second}",
                usableSpaceBytes,
                rangeWriterChannel,
            )
        }

    override suspend fun tryReservePrefetch(
        request: ArchiveRestoreStagingRequest,
        materializationBudget: GameArchiveMaterializationSpaceBudget,
    ): ArchiveRestorePrefetchLease? {
        // The holder lets the catch block release a lease that was already granted if an
        // exception, such as cancellation, escapes after the synchronized block returns.
        val acquired = arrayOfNulls<ArchiveRestorePrefetchLease>(1)
        try {
            return withContext(Dispatchers.IO) {
                if (request.kind != ArchiveRestoreStagingKind.STORED_OBJECT) return@withContext null
                ensurePrivateDirectory(root)
                val taskDirectory = taskDirectory(request.restoreTaskId)
                ensurePrivateDirectory(taskDirectory)
                val stagingPath = stagingPath(taskDirectory, request).first
                // Bytes already in a partial staging file are counted as staged. Only the rest of
                // the object has to fit on disk.
                val existingVerifiedLength = if (Files.exists(stagingPath, LinkOption.NOFOLLOW_LINKS)) {
                    ArchivePathSafety.requireExistingRegularFile(stagingPath).size()
                } else 0L
                // A partial file longer than the requested size means no prefetch is offered.
                if (existingVerifiedLength !in 0L..request.sizeBytes) return@withContext null
                val remainingStaging = request.sizeBytes - existingVerifiedLength
                val stagingVolume = storageVolumeId(taskDirectory)
                val stagingUsable = usableSpaceBytes(taskDirectory).coerceAtLeast(0L)
                // An unknown volume id on either side is treated as possibly the same volume.
                val sameVolume = stagingVolume == materializationBudget.volumeId ||
                    stagingVolume == "unknown" || materializationBudget.volumeId == "unknown"
                val hasCapacity = if (sameVolume) {
                    // When both sides may share a volume, one total must fit the smaller free
                    // figure. For example, 100 MiB left to stage, 500 MiB of output and reserves
                    // of 256 MiB and 128 MiB need 100 + 500 + max(256, 128) = 856 MiB.
                    val requiredTotal = saturatedSum(remainingStaging, materializationBudget.remainingOutputBytes, maxOf(prefetchReserveBytes, materializationBudget.reserveBytes))
                    minOf(stagingUsable, materializationBudget.availableBytes) >= requiredTotal
                } else {
                    stagingUsable >= saturatedSum(remainingStaging, prefetchReserveBytes) &&
                        materializationBudget.availableBytes >= saturatedSum(materializationBudget.remainingOutputBytes, materializationBudget.reserveBytes)
                }
                if (!hasCapacity) return@withContext null
                synchronized(prefetchLock) {
                    // A second caller gets null while any lease is outstanding. Leases never
                    // queue.
                    if (prefetchActive) return@synchronized null
                    prefetchActive = true
                    // The per-lease flag makes release idempotent. A repeated release of an old
                    // lease cannot clear prefetchActive after a newer lease has set it.
                    var released = false
                    val lease = object : ArchiveRestorePrefetchLease {
                        override fun release() {
                            synchronized(prefetchLock) {
                                if (!released) {
                                    released = true
                                    prefetchActive = false
                                }
                            }
                        }
                    }
                    acquired[0] = lease
                    lease
                }
            }
        } catch (error: Throwable) {
            acquired[0]?.release()
            throw error
        }
    }

    // A missing root or task directory counts as already discarded and returns true. Any exception
    // during the checks or deletes returns false.
    override suspend fun discard(request: ArchiveRestoreStagingRequest): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return@withContext true
            ArchivePathSafety.requireExistingDirectory(root)
            ArchivePathSafety.requireNoSymlinkComponents(root)
            val taskDirectory = taskDirectory(request.restoreTaskId)
            if (!Files.exists(taskDirectory, LinkOption.NOFOLLOW_LINKS)) return@withContext true
            ArchivePathSafety.requireExistingDirectory(taskDirectory)
            ArchivePathSafety.requireNoSymlinkComponents(taskDirectory, root)
            val staging = stagingPath(taskDirectory, request).first
            // The range spools tied to the staging file are discarded before the staging file
            // itself is deleted.
            RangeSpoolFiles.discard(staging, true)
            if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
                ArchivePathSafety.requireExistingRegularFile(staging)
                Files.delete(staging)
            }
            // Syncing the task directory makes the deletion durable before true is returned.
            forceDirectory(taskDirectory)
            true
        } catch (e: Exception) {
            false
        }
    }

    override suspend fun cleanupTask(restoreTaskId: TransferTaskId): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!Files.exists(root, LinkOption.NOFOLLOW_LINKS)) return@withContext true
            ArchivePathSafety.requireExistingDirectory(root)
            ArchivePathSafety.requireNoSymlinkComponents(root)
            val taskDirectory = taskDirectory(restoreTaskId)
            if (!Files.exists(taskDirectory, LinkOption.NOFOLLOW_LINKS)) return@withContext true
            ArchivePathSafety.requireExistingDirectory(taskDirectory)
            ArchivePathSafety.requireNoSymlinkComponents(taskDirectory, root)
            // If the task is not inactive, this call throws, the method returns false, and nothing
            // has been deleted yet.
            RangeSpoolFiles.requireInactiveTask(taskDirectory)
            Files.newDirectoryStream(taskDirectory).use { stream ->
                stream.forEach { child ->
                    require(child.parent == taskDirectory)
                    ArchivePathSafety.requireExistingRegularFile(child)
                    Files.delete(child)
                }
            }
            Files.delete(taskDirectory)
            forceDirectory(root)
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun taskDirectory(restoreTaskId: TransferTaskId): Path {
        // An id such as "../x" or "a/b" normalizes to a path whose parent is not the root, so the
        // require rejects it.
        val candidate = root.resolve(restoreTaskId.value).normalize()
        require(candidate.parent == root)
        return candidate
    }

    private fun stagingPath(taskDirectory: Path, request: ArchiveRestoreStagingRequest): Pair<Path, String> {
        val bindingDigest = stagingBindingDigest(request)
        // The result is a name such as "stored_object-<64 hex>.part". Different requests for the
        // same task get different files.
        val file = taskDirectory.resolve("${request.kind.name.lowercase()}-$bindingDigest.part").normalize()
        require(file.parent == taskDirectory)
        return file to bindingDigest
    }

    private fun ensurePrivateDirectory(path: Path) {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectories(path)
        }
        ArchivePathSafety.requireExistingDirectory(path)
        // The root is checked on its own, and every other path is checked relative to the root.
        ArchivePathSafety.requireNoSymlinkComponents(path, if (path == root) null else root)
    }

    private fun forceDirectory(path: Path) {
        // Forcing a read channel opened on a directory flushes the directory's entries to storage.
        FileChannel.open(path, StandardOpenOption.READ).use { it.force(true) }
    }
}



/**
 * The file is opened for WRITE without CREATE, so it must already exist. NOFOLLOW_LINKS makes
 * opening through a symlink fail.
 */
private fun openRangeWriterChannel(path: Path): FileChannel = FileChannel.open(
    path,
    StandardOpenOption.WRITE,
    LinkOption.NOFOLLOW_LINKS
)

/**
 * All inputs must be non-negative. The sum stops at Long.MAX_VALUE instead of wrapping, so
 * (Long.MAX_VALUE - 1) + 5 gives Long.MAX_VALUE and an overflowing capacity check fails instead of
 * passing.
 */
private fun saturatedSum(vararg values: Long): Long {
    var total = 0L
    for (value in values) {
        require(value >= 0L)
        if (Long.MAX_VALUE - total < value) return Long.MAX_VALUE
        total += value
    }
    return total
}

private fun stagingBindingDigest(request: ArchiveRestoreStagingRequest): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Each field is length-prefixed so the binding digest is unambiguous.
    listOf(
        request.restoreTaskId.value,
        request.kind.name,
        request.objectKey.value,
        request.sizeBytes.toString(),
        request.sha256.value
    ).forEach { value ->
        val bytes = value.toByteArray(Charsets.UTF_8)
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
        digest.update(bytes)
    }
    return digest.digest().toLowerHex()
}

/**
 * Each byte is masked to 0..255 and padded to two digits, so 0x0a becomes "0a" and a SHA-256
 * digest becomes 64 characters.
 */
internal fun ByteArray.toLowerHex(): String = joinToString("") { byte ->
    (byte.toInt() and 0xff).toString(16).padStart(2, '0')
}
