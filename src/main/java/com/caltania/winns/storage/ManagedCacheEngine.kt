/*
 * Finds and removes reclaimable cache directories on one storage volume, and keeps a registry of
 * download task directories as small binary record files. preview and clean both build an
 * inventory of the cache roots, the extra caches and the registry records on that volume. A task
 * goes through these steps in order: registerTask writes a PENDING record and returns a lease,
 * markInstalled turns the record INSTALLED while the lease is held, and once no lease is open,
 * cleanup may delete the task directory. keepCompletedInstallers moves INSTALLED records to KEPT,
 * and discardTask removes a task outright. All engines with the same normalized registry root
 * share one lock, one lease table and one change counter.
 */
package com.caltania.winns.storage

import dev.obnofen.core.domain.CacheCategory
import dev.obnofen.core.domain.CacheCategoryUsage
import dev.obnofen.core.domain.CacheCleanupPreview
import dev.obnofen.core.domain.StorageCleanupReport
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.io.path.exists
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * volume maps any path to the volume holding it, which supplies an id and byte counts.
 * beforeRecordWrite receives the final record path before every record write. extraCaches are
 * directories outside the cache roots that can also be cleaned.
 */
internal class ManagedCacheEngine(
    cacheRoots: List<Path>,
    private val registryRoot: Path,
    private val volume: (Path) -> CacheVolume,
    private val tree: SafeCacheTree = SafeCacheTree(),
    private val beforeRecordWrite: (Path) -> Unit = {},
    private val extraCaches: List<ManagedCacheDirectory> = emptyList(),
) {
    // PENDING records are never cleanup candidates. INSTALLED records become candidates only while
    // no lease is open. KEPT records are only counted in keptBytes.
    private enum class Status { PENDING, INSTALLED, KEPT }

    // parents holds the entry keys of the ancestor chain from the anchor down to root; readRecord
    // accepts exactly four of them.
    private data class Record(
        val taskId: String,
        val root: Path,
        val parents: List<String>,
        val status: Status,
        val title: String,
    )

    // active counts open leases per record key, and changes is incremented after every mutation.
    private class Shared {
        val active = LinkedHashMap<String, Int>()
        val changes = MutableStateFlow(0L)
    }

    // recordPath is null for disposable directories; for an installed task it names the record to
    // delete once its directory is fully gone.
    private data class Candidate(
        val snapshot: SafeCacheTree.Snapshot,
        val recordPath: Path?,
        val category: CacheCategory,
    )

    private data class Inventory(
        val candidates: List<Candidate>,
        val installedBytes: Long,
        val protectedBytes: Long,
        val keptBytes: Long,
        val unavailable: Set<CacheCategory>,
    )

    // The first root is the default volume when a caller passes no path, so an empty list makes
    // preview and clean throw.
    private val roots = cacheRoots.map { it.toAbsolutePath().normalize() }.distinct()
    // The lookup locks the companion map so that two engines on the same normalized registry root
    // receive one Shared, and their synchronized(shared) blocks then exclude each other.
    private val shared = synchronized(states) {
        states.getOrPut(registryRoot.toAbsolutePath().normalize(), ::Shared)
    }
    val changes: StateFlow<Long> get() = shared.changes

    // Available space is clamped into 0..total: for example, -5 becomes 0, and 120 with a total of
    // 100 becomes 100. Every category is listed, even one with 0 bytes.
    fun preview(volumePath: Path?): CacheCleanupPreview = synchronized(shared) {
        val volume = volume(volumePath ?: roots.first())
        val inventory = inventory(volume.id, installedOnly = false)
        CacheCleanupPreview(
            availableBytes = volume.availableBytes.coerceIn(0, volume.totalBytes.coerceAtLeast(0)),
            totalBytes = volume.totalBytes.coerceAtLeast(0),
            reclaimableBytes = inventory.candidates.fold(0L) { total, candidate ->
                total.addCacheBytes(candidate.snapshot.bytes)
            },
            installedPackageBytes = inventory.installedBytes,
            protectedBytes = inventory.protectedBytes,
            keptPackageBytes = inventory.keptBytes,
            volumeId = volume.id,
            categories = CacheCategory.entries.map { category ->
                CacheCategoryUsage(
                    category = category,
                    bytes = inventory.candidates.filter { it.category == category }
                        .fold(0L) { total, candidate -> total.addCacheBytes(candidate.snapshot.bytes) },
                    unavailable = category in inventory.unavailable,
                )
            },
        )
    }

    // skipped starts with the requested categories that were unavailable and grows for each
    // candidate that fails or is only partly deleted. freedBytes is the measured growth in free
    // space, limited to 0..reclaimed: if 50 MB were deleted but free space grew by 70 MB, the
    // report says 50; if free space shrank, it says 0.
    fun clean(
        volumePath: Path? = null,
        installedOnly: Boolean = false,
        categories: Set<CacheCategory> = CacheCategory.entries.toSet(),
    ): StorageCleanupReport = synchronized(shared) {
        val volume = volume(volumePath ?: roots.first())
        val before = inventory(volume.id, installedOnly)
        var reclaimed = 0L
        var files = 0
        var skipped = before.unavailable.count { it in categories }
        before.candidates.filter { it.category in categories }.forEach { candidate ->
            try {
                val measured = tree.delete(candidate.snapshot)
                reclaimed = reclaimed.addCacheBytes(measured.removedBytes)
                files += measured.deletedFiles
                // The record is deleted only after a complete deletion, so a partly removed
                // directory stays registered and is offered again next time.
                if (measured.complete) candidate.recordPath?.let(Files::deleteIfExists) else skipped++
            } catch (_: Exception) {
                skipped++
            }
        }
        // this.volume is required because the local val volume hides the function property.
        val after = this.volume(volumePath ?: roots.first())
        val deltaBytes = (after.availableBytes - volume.availableBytes)
            .coerceAtLeast(0L).coerceAtMost(reclaimed)
        changed()
        StorageCleanupReport(
            freedBytes = deltaBytes,
            details = when {
                // Any skip selects this message, even when files were deleted.
                skipped > 0 -> "已删除 ${files} 个受管缓存文件，$skipped 处文件已变化或暂不可清理；游戏、存档和任务数据已保护。当前可用空间已重新检查。"
                files > 0 -> "已删除 ${files} 个受管缓存文件，可用空间增加 ${formatBytes(deltaBytes)}；游戏、存档和待续传任务已保留。"
                else -> "暂无可安全清理的缓存；游戏、存档、未知文件和待续传任务已保留。"
            },
            deletedBytes = reclaimed,
            skippedCandidates = skipped,
        )
    }

    // The root must have the managed task layout, or taskParents throws. While a lease is open the
    // ancestor chain must not change, and no other key may already own the same root. The record
    // is rewritten as PENDING whatever its earlier status, and the lease count rises by one.
    fun registerTask(taskId: String, root: Path): Closeable = synchronized(shared) {
        require(taskId.isNotBlank() && taskId.length <= 1024)
        val normalized = root.toAbsolutePath().normalize()
        val parents = taskParents(normalized)
        val key = recordKey(taskId, normalized)
        val old = records().firstOrNull { it.first.fileName.toString() == key }?.second
        if ((shared.active[key] ?: 0) > 0 && old?.parents != parents.map { it.key }) {
            throw IOException("Active task directory changed")
        }
        if (records().any { it.second.root == normalized && it.first.fileName.toString() != key }) {
            throw IOException("Task directory already registered")
        }
        writeRecord(key, Record(taskId, normalized, parents.map { it.key }, Status.PENDING, ""))
        shared.active[key] = (shared.active[key] ?: 0) + 1
        var closed = false
        // The closed flag makes repeated close calls do nothing, so each lease releases its count
        // only once.
        Closeable {
            synchronized(shared) {
                if (!closed) {
                    closed = true
                    // A missing entry counts as 1, so the result is 0 and the key is removed.
                    val count = (shared.active[key] ?: 1) - 1
                    if (count == 0) shared.active.remove(key) else shared.active[key] = count
                    changed()
                }
            }
        }
    }

    // Requires an open lease and an existing record whose ancestor chain still matches. The title
    // is cut to 512 characters, which keeps the record within the 16 KiB limit that readRecord
    // enforces.
    fun markInstalled(taskId: String, root: Path, title: String) = synchronized(shared) {
        val normalized = root.toAbsolutePath().normalize()
        val key = recordKey(taskId, normalized)
        if ((shared.active[key] ?: 0) == 0) throw IOException("Installation has no active task lease")
        val record = records().firstOrNull { it.first.fileName.toString() == key }?.second
            ?: throw IOException("Task registration is missing")
        requireMatches(record)
        writeRecord(key, record.copy(status = Status.INSTALLED, title = title.take(512)))
        changed()
    }

    // A write failure stops the loop partway, but the finally block still reports a change.
    fun keepCompletedInstallers() = synchronized(shared) {
        try {
            records().forEach { (recordPath, record) ->
                if (record.status == Status.INSTALLED && runCatching { requireMatches(record) }.isSuccess) {
                    writeRecord(recordPath.fileName.toString(), record.copy(status = Status.KEPT))
                }
            }
        } finally { changed() }
    }

    // Returns false and touches nothing if any record for the task still has an open lease.
    // Otherwise it tries every record, continues past failures, and returns true only when each
    // one was removed; with no matching records it returns true.
    fun discardTask(taskId: String): Boolean = synchronized(shared) {
        val matching = records().filter { it.second.taskId == taskId }
        if (matching.any { (shared.active[it.first.fileName.toString()] ?: 0) > 0 }) return false
        matching.fold(true) { complete, (recordPath, record) ->
            try {
                if (record.root.exists(LinkOption.NOFOLLOW_LINKS)) {
                    requireMatches(record)
                    // The directory is deleted only after its identity check passes, and its
                    // record is deleted only after that deletion is complete.
                    val deleted = tree.delete(tree.snapshot(anchor(record.root), record.root))
                    if (!deleted.complete) throw IOException("Task cache cleanup incomplete")
                }
                Files.delete(recordPath)
                complete
            } catch (_: Exception) { false }
        }.also { changed() }
    }

    // Only roots and extra caches on the volume with the given id count toward the inventory.
    // protectedBytes is the measured total minus the candidate bytes, floored at 0: for example,
    // 10 GB measured with 3 GB of candidates gives 7 GB protected.
    private fun inventory(volumeId: String, installedOnly: Boolean): Inventory {
        val records = records()
        val candidates = mutableListOf<Candidate>()
        var installed = 0L
        var kept = 0L
        var total = 0L
        val unavailable = LinkedHashSet<CacheCategory>()
        // Offers an existing disposable directory for cleanup; an unsafe tree marks its category unavailable.
        fun disposable(anchor: Path, path: Path, category: CacheCategory) {
            // A missing directory is skipped quietly rather than marked unavailable.
            if (!path.exists(LinkOption.NOFOLLOW_LINKS)) return
            runCatching { tree.snapshot(anchor, path) }
                .onSuccess { candidates += Candidate(it, null, category) }
                .onFailure { unavailable += category }
        }
        roots.forEach { root ->
            if (!root.exists(LinkOption.NOFOLLOW_LINKS) ||
                runCatching { volume(root).id }.getOrNull() != volumeId
            ) return@forEach
            total = total.addCacheBytes(tree.measure(root))
            if (!installedOnly) REGENERABLE_ROOTS.forEach { (relative, category) ->
                disposable(root, root.resolve(relative), category)
            }
            records.forEach { (recordPath, record) ->
                if (!record.root.startsWith(root) || record.status == Status.PENDING) return@forEach
                // A record whose ancestor chain changed or whose snapshot fails is dropped here,
                // so its bytes stay counted as protected.
                val snapshot = runCatching { requireMatches(record); tree.snapshot(root, record.root) }
                    .getOrNull() ?: return@forEach
                if (record.status == Status.KEPT) {
                    kept = kept.addCacheBytes(snapshot.bytes)
                } else if ((shared.active[recordPath.fileName.toString()] ?: 0) == 0) {
                    candidates += Candidate(
                        snapshot, recordPath, CacheCategory.INSTALLED_PACKAGES,
                    )
                    installed = installed.addCacheBytes(snapshot.bytes)
                }
            }
        }
        if (!installedOnly) extraCaches.forEach { extra ->
            require(extra.root != extra.anchor && extra.root.startsWith(extra.anchor))
            require(roots.none { extra.root.startsWith(it) }) {
                "Extra cache overlaps cache roots"
            }
            if (runCatching { volume(extra.anchor).id }.getOrNull() == volumeId &&
                extra.root.exists(LinkOption.NOFOLLOW_LINKS)
            ) {
                // If the ancestor walk fails, the extra cache adds nothing to the total and its
                // category is marked unavailable.
                runCatching { tree.ancestors(extra.anchor, extra.root) }.onSuccess {
                    total = total.addCacheBytes(tree.measure(extra.root))
                    disposable(extra.anchor, extra.root, extra.category)
                }.onFailure {
                    unavailable += extra.category
                }
            }
        }
        return Inventory(
            candidates,
            installed,
            protectedBytes = (total - candidates.fold(0L) { subtotal, item ->
                subtotal.addCacheBytes(item.snapshot.bytes)
            }).coerceAtLeast(0L),
            keptBytes = kept,
            unavailable = unavailable,
        )
    }

    // Accepts only <cache root>/baidu_user_downloads/tasks/<64 lowercase hex> and returns that
    // cache root; any other shape throws.
    private fun anchor(root: Path): Path {
        return roots.firstOrNull {
            root.parent?.parent?.parent == it &&
                root.parent.fileName.toString() == "tasks" &&
                root.parent.parent.fileName.toString() == "baidu_user_downloads" &&
                root.fileName.toString().matches(SCOPE)
        } ?: throw IOException("Unmanaged task directory")
    }

    private fun taskParents(root: Path) = tree.ancestors(anchor(root), root)

    // Throws when the directory now has different ancestor entry keys than those recorded at
    // registration.
    private fun requireMatches(record: Record) {
        if (taskParents(record.root).map { it.key } != record.parents) {
            throw IOException("Task directory identity changed")
        }
    }

    // A missing registry gives no records and is not created here. At most 10,000 file names that
    // match are read, counted before invalid records are discarded, and any unreadable record is
    // silently left out.
    private fun records(): List<Pair<Path, Record>> {
        if (!registryRoot.exists(LinkOption.NOFOLLOW_LINKS)) return emptyList()
        ensureRegistry()
        return Files.newDirectoryStream(registryRoot)
            .use { entries ->
                entries.filter { RECORD.matches(it.fileName.toString()) }.take(10_000)
                    .mapNotNull { path -> runCatching { readRecord(path) }.getOrNull() }
            }
    }

    // Reads one record file and rejects it if it changed while being read or is bound to another task.
    private fun readRecord(path: Path): Pair<Path, Record> {
        // The entry is checked before reading and again afterward. A directory, a file over 16
        // KiB, or a file whose key changed in between is rejected.
        val first = tree.entry(path)
        if (first.directory || first.size > 16 * 1024) throw IOException("Invalid cache record")
        val bytes = ByteArray(first.size.toInt())
        FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            // A channel read can return fewer bytes than requested, so reading repeats until the
            // buffer is full; an early end of file throws.
            while (buffer.hasRemaining()) if (channel.read(buffer) < 0) throw IOException("Short cache record")
        }
        if (tree.entry(path).key != first.key) throw IOException("Cache record changed")
        val record = DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
            val version = stream.readInt()
            if (version != 1) throw IOException("Unknown cache record")
            val taskId = stream.readUTF()
            val root = Paths.get(stream.readUTF())
            val status = Status.valueOf(stream.readUTF())
            val title = stream.readUTF()
            val parentCount = stream.readInt()
            if (parentCount != 4) throw IOException("Invalid task parent chain")
            val parents = List(parentCount) { stream.readUTF() }
            // Any byte after the parent list rejects the record.
            if (stream.read() != -1) throw IOException("Trailing cache record")
            Record(taskId, root, parents, status, title)
        }
        // The file name must equal the hash of the record's own task and root, so a record stored
        // under another task's name is rejected.
        if (!record.root.isAbsolute || record.root.normalize() != record.root ||
            recordKey(record.taskId, record.root) != path.fileName.toString()
        ) throw IOException("Invalid cache record binding")
        // Called only so that a root outside the managed layout throws.
        anchor(record.root)
        return path to record
    }

    // The registry is created one level deep, only under an existing directory, and is then
    // checked to be a directory.
    private fun ensureRegistry() {
        if (!tree.entry(registryRoot.parent).directory) {
            throw IOException("Invalid private storage root")
        }
        if (!registryRoot.exists(LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(registryRoot)
        if (!tree.entry(registryRoot).directory) throw IOException("Invalid cache registry")
    }

    // Writes the same layout that readRecord expects: version 1, four UTF strings, the parent
    // count, then the parents. The bytes go to a new temporary file and are forced to disk, then
    // the file is atomically moved over the record name, so readers see either the old record or
    // the new one.
    private fun writeRecord(key: String, record: Record) {
        ensureRegistry()
        beforeRecordWrite(registryRoot.resolve(key))
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { stream ->
            stream.writeInt(1)
            stream.writeUTF(record.taskId)
            stream.writeUTF(record.root.toString())
            stream.writeUTF(record.status.name)
            stream.writeUTF(record.title)
            stream.writeInt(record.parents.size)
            record.parents.forEach(stream::writeUTF)
        }
        val bytes = buffer.toByteArray()
        // The leading dot and the .tmp suffix keep RECORD from matching, so records() never reads
        // a half-written file.
        val temporary = registryRoot.resolve(".${UUID.randomUUID()}.tmp")
        try {
            FileChannel.open(
                temporary,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).use { channel ->
                val wrapped = ByteBuffer.wrap(bytes)
                while (wrapped.hasRemaining()) channel.write(wrapped)
                channel.force(true)
            }
            Files.move(
                temporary,
                registryRoot.resolve(key),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move the temporary file no longer exists, so this line only
            // cleans up after a failure.
            Files.deleteIfExists(temporary)
        }
    }

    // The key is the SHA-256 of task, a NUL byte and root as UTF-8, written as 64 lowercase hex
    // characters plus .record. A byte of -1 formats as ff, so each byte gives two characters.
    private fun recordKey(task: String, root: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest("$task\u0000$root".toByteArray(Charsets.UTF_8))
        return digest.joinToString("") { "%02x".format(it) } + ".record"
    }

    private fun changed() { shared.changes.value += 1 }

    // Divides by 1,048,576, so 1,572,864 bytes prints as 1.5 MB; Locale.ROOT keeps the decimal
    // point.
    private fun formatBytes(bytes: Long) = String.format(Locale.ROOT, "%.1f MB", bytes / 1_048_576.0)

    private companion object {
        // Entries are added for each new registry root and never removed.
        private val states = mutableMapOf<Path, Shared>()
        private val SCOPE = Regex("[0-9a-f]{64}")
        private val RECORD = Regex("[0-9a-f]{64}\\.record")
        // Paths relative to each cache root; two different directories both count as COVERS.
        private val REGENERABLE_ROOTS = mapOf(
            "winns-disposable/covers" to CacheCategory.COVERS,
            "game_images" to CacheCategory.COVERS,
            "winns-disposable/diagnostics" to CacheCategory.DIAGNOSTIC_TEMP,
        )
    }

}
