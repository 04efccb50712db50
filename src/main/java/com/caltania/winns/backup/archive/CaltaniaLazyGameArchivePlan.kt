/*
 * Plans a resumable upload of a game's source tree. buildLazyPlan scans the tree, fingerprints it
 * together with the request and any in-memory extra files, takes an owner lock on a per-task work
 * directory, reconciles leftover spool files there, and writes a create-once header. Objects are
 * fixed byte windows cut across all tree files followed by the virtual files. A later attempt with
 * the same fingerprint and chunk size therefore cuts the same windows, and can reuse sealed spools
 * and verified markers. The returned plan encodes one object per prepareNext call and assembles
 * the manifest only once every index has been sealed on that instance.
 */
package com.caltania.winns.backup.archive

import android.os.PowerManager
import android.util.Log
import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.StorageSpaceRequiredException
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveDirectory
import dev.obnofen.core.backup.archive.ArchiveLogicalRoot
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.Arrays
import java.util.concurrent.CancellationException
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.archive.ArchiveExtent
import dev.obnofen.core.backup.archive.ArchiveFile
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.data.transfer.LazyGameArchiveObjectSourcePort
import dev.obnofen.data.transfer.PreparedGameArchiveObject
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Matches object spool names. Group 1 is the six-digit sequence and group 2 is the in-progress or
 * finished suffix.
 */
private val taskObjectSpoolName = Regex("""object-([0-9]{6})\.(data|part)""")
/**
 * Matches the temp names that Files.createTempFile produces in createOnlyRecord ("record-" prefix,
 * ".part" suffix), left behind when a record write is interrupted.
 */
private val taskRecordResidueName = Regex("""record-[A-Za-z0-9._-]{3,}\.part""")
/**
 * In-process monitor held around the file lock in createOnlyRecord, because FileChannel.lock
 * throws OverlappingFileLockException when two threads of one JVM lock the same file.
 */
private val recordWriteMonitor = Any()

/**
 * Returns Ready with a plan that now owns the lock, or Rejected for planning failures and for any
 * other Exception, which is mapped to LOCAL_IO. Cancellation, storage shortage and non-Exception
 * throwables are rethrown after the lock is released.
 */
internal fun buildLazyPlan(
    request: CaltaniaGameArchivePlanRequest,
    root: Path,
    taskStorageRoot: Path,
    limits: CaltaniaArchivePlanningLimits = CaltaniaArchivePlanningLimits(),
    extraFiles: Map<PortableRelativePath, ByteArray> = emptyMap(),
    availableBytes: (Path) -> Long = ::androidUsableSpaceBytes,
    thermalStatus: () -> Int = { 0 },
    manifestByteLimit: Int = 16 * 1024 * 1024,
): CaltaniaGameArchiveLazyPlanResult {
    // Kept in a var so every failure path can release the lock. It is set to null once the plan
    // holds it, so the catches never close a lock the returned plan owns.
    var owner: LazyPlanOwnerLock? = null
    return try {
        val tree = SourceTreeSnapshot.scan(
            root, limits,
            validationObserver = object : SourceTreeValidationObserver { override fun fullTreeScanStarted() = Unit },
            excludeRuntimeRecipe = extraFiles.isNotEmpty(),
        )
        if (tree.entries.isEmpty()) rejectPlan(CaltaniaGameArchivePlanFailure.EMPTY_SOURCE)
        // Sorting by path fixes the virtual files' order, and so their file indices after the tree
        // files, across attempts. Copying keeps later changes to the caller's arrays out of the
        // fingerprint and the encoded bytes. A path outside the reserved prefix or content over 1
        // MiB fails require, which the generic catch turns into LOCAL_IO.
        val virtual = extraFiles.entries.sortedBy { it.key.value }.map { (path, bytes) ->
            require(path.value.startsWith(".__winns_archive__/") && bytes.size <= 1024 * 1024)
            LazyVirtualFile(path, bytes.copyOf())
        }
        // Checked only when virtual files exist: a real entry that is the reserved folder, or sits
        // under it, would clash with the virtual paths under the windowsCollisionKey comparison.
        if (virtual.isNotEmpty() && tree.entries.any {
                it.relativePath.windowsCollisionKey == ".__winns_archive__" ||
                    it.relativePath.windowsCollisionKey.startsWith(".__winns_archive__/")
            }) rejectPlan(CaltaniaGameArchivePlanFailure.PATH_COLLISION)
        // The directory name is the hex SHA-256 of the task id, so each task maps to one fixed
        // directory whatever characters its id contains.
        val workRoot = taskStorageRoot.resolve(sha256Text(request.publicationTaskId.value))
        // Each level must be a real directory rather than a symlink; a missing one is created.
        requirePrivateDirectory(taskStorageRoot); requirePrivateDirectory(workRoot)
        // Acquired before the header is read or any residue is inspected or deleted.
        owner = LazyPlanOwnerLock.acquire(workRoot)
        val header = workRoot.resolve("source.plan")
        // A present header must be a regular file; a symlink or directory fails the require and
        // ends as LOCAL_IO.
        val existing = if (Files.exists(header, LinkOption.NOFOLLOW_LINKS)) {
            require(Files.isRegularFile(header, LinkOption.NOFOLLOW_LINKS))
            LazyPlanHeader.decode(Files.readAllBytes(header))
        } else null
        val fingerprint = tree.fingerprint(request, virtual)
        // A resumed task must match exactly: any change to tree metadata, request ids, root path
        // or virtual content gives SOURCE_CHANGED, so spools cut from other bytes are not reused.
        if (existing != null && existing.fingerprint != fingerprint) rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
        // A resumed task reuses its recorded size, so its objects are cut identically even if free
        // space has changed since.
        val chunkBytes = existing?.chunkBytes ?: chooseObjectBytes(taskStorageRoot, limits, availableBytes)
        // Also rejects a size decoded from an existing header that exceeds the current target.
        if (chunkBytes !in 1L..limits.targetObjectBytes) rejectPlan(CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED)
        val objectSpecs = makeObjectSpecs(tree, virtual, chunkBytes, limits.maximumObjects)
        // Shapes carry only paths, sizes and times, so the manifest size can be checked before any
        // file is hashed; virtual shapes are built without a modification time.
        val fileShapes = tree.files.map { LazyManifestFileShape(it.relativePath, it.identity.sizeBytes, it.identity.modifiedAtMillis) } +
            virtual.map { LazyManifestFileShape(it.path, it.bytes.size.toLong()) }
        val directoryShapes = tree.directories.map { ArchiveDirectory(logicalRoot = ArchiveLogicalRoot.GAME_FILES, relativePath = it.relativePath, modifiedAtEpochMillis = it.identity.modifiedAtMillis) }
        if (!LazyArchiveManifestPreflight.fits(request, fileShapes, directoryShapes, objectSpecs, manifestByteLimit)) {
            rejectPlan(CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED)
        }
        // Runs after the fingerprint check and before the header write. On a fresh task,
        // therefore, only record temp files are accepted as residue.
        inspectAndCleanTaskResidue(workRoot, existing != null, fingerprint, objectSpecs)
        // When the header already exists with identical bytes this returns without writing, so a
        // resumed run passes through.
        createOnlyRecord(header, LazyPlanHeader(fingerprint, chunkBytes).encode())
        CaltaniaGameArchiveLazyPlanResult.Ready(
            CaltaniaGameArchiveLazyPlan(request, tree, virtual, objectSpecs, workRoot, fingerprint, availableBytes, thermalStatus, requireNotNull(owner))
        ).also { owner = null }
    } catch (cancelled: CancellationException) {
        owner?.close(); throw cancelled
    } catch (space: StorageSpaceRequiredException) {
        owner?.close(); throw space
    } catch (rejected: ArchivePlanningException) {
        // The log call is wrapped so that a failure while logging cannot replace the Rejected
        // result.
        runCatching { Log.w("WinNsArchivePlan", "rejected=${rejected.failure}") }
        CaltaniaGameArchiveLazyPlanResult.Rejected(rejected.failure).also { owner?.close() }
    } catch (error: Exception) {
        runCatching {
            // Logs only class, method and line of the first five frames; the exception message is
            // not logged.
            val trace = error.stackTrace.take(5).joinToString("") { "${it.className}.${it.methodName}:${it.lineNumber} " }
            Log.w("WinNsArchivePlan", "error=${error.javaClass.simpleName} frames=$trace")
        }
        CaltaniaGameArchiveLazyPlanResult.Rejected(CaltaniaGameArchivePlanFailure.LOCAL_IO).also { owner?.close() }
    } catch (error: Throwable) {
        owner?.close(); throw error
    }
}

/**
 * Example with target 10 and file sizes 4 and 15: fragment (file 0, offset 0, at 0, len 4), then
 * (file 1, 0, at 4, len 6) fills object 0. Then (file 1, 6, at 0, len 9) becomes the final 9-byte
 * object. Zero-size files produce no fragments.
 */
private fun makeObjectSpecs(tree: SourceTreeSnapshot, virtual: List<LazyVirtualFile>, targetBytes: Long, maximumObjects: Int): List<LazyObjectSpec> {
    val result = mutableListOf<LazyObjectSpec>(); var fragments = mutableListOf<LazyObjectFragment>(); var objectBytes = 0L
    // Skips an empty object, so the trailing finish after an exact fill adds nothing. The
    // object-count limit is checked after each object is added.
    fun finish() { if (objectBytes != 0L) { result += LazyObjectSpec(objectBytes, fragments.toList()); if (result.size > maximumObjects) rejectPlan(CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED); fragments = mutableListOf(); objectBytes = 0L } }
    val sizes = tree.files.map { it.identity.sizeBytes } + virtual.map { it.bytes.size.toLong() }
    sizes.forEachIndexed { index, size ->
        var offset = 0L
        while (offset < size) {
            // Takes whichever is smaller: the room left in the current object or the bytes left in
            // the current file.
            val length = minOf(targetBytes - objectBytes, size - offset)
            fragments += LazyObjectFragment(index, offset, objectBytes, length)
            objectBytes += length; offset += length
            if (objectBytes == targetBytes) finish()
        }
    }
    finish(); return result
}

/**
 * Returns the first min(1 MiB, plainBytes) plain bytes of the object, used only to choose
 * compression. Virtual bytes are copied directly; source files are checked for change before and
 * after reading.
 */
internal fun readSample(spec: LazyObjectSpec, tree: SourceTreeSnapshot, virtual: List<LazyVirtualFile>): ByteArray {
    val sample = ByteArray(minOf(1024L * 1024L, spec.plainBytes).toInt())
    var position = 0
    spec.fragments.forEach { fragment ->
        if (position == sample.size) return@forEach
        if (fragment.fileIndex >= tree.files.size) {
            val bytes = virtual[fragment.fileIndex - tree.files.size].bytes
            val remaining = minOf(fragment.length, (sample.size - position).toLong()).toInt()
            // toInt cannot overflow here because virtual files are capped at 1 MiB in
            // buildLazyPlan.
            bytes.copyInto(sample, position, fragment.fileOffset.toInt(), fragment.fileOffset.toInt() + remaining)
            position += remaining
            return@forEach
        }
        val entry = tree.files[fragment.fileIndex]
        entry.requireUnchanged(tree.root)
        FileChannel.open(entry.path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            channel.position(fragment.fileOffset)
            val length = minOf(fragment.length, (sample.size - position).toLong()).toInt()
            val chunk = ByteBuffer.wrap(sample, position, length)
            // A read that returns end of file before the window is filled means the file is
            // shorter than when scanned.
            while (chunk.hasRemaining()) if (channel.read(chunk) <= 0) rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
            position += length
        }
        entry.requireUnchanged(tree.root)
    }
    // An object's fragment lengths sum to plainBytes, so the sample is always filled exactly.
    require(position == sample.size); return sample
}

/**
 * Accepts record temp files and object-NNNNNN.part or .data spools with a sequence in range, and
 * rejects anything else ending in .part or .data. Data without a seal, and every .part file, is
 * deleted. Sealed data must match this plan, and only the next two unverified sequences keep their
 * data.
 */
private fun inspectAndCleanTaskResidue(workRoot: Path, hasExistingHeader: Boolean, fingerprint: Sha256Digest, specs: List<LazyObjectSpec>) {
    val part = mutableListOf<Path>(); val data = mutableListOf<Pair<Int, Path>>()
    Files.newDirectoryStream(workRoot).use { entries -> entries.forEach { path ->
        val name = path.fileName.toString()
        if (name.endsWith(".part") || name.endsWith(".data")) {
            // Without a header, any spool-named file, and any non-regular file, means the
            // directory does not match a fresh plan.
            if ((!hasExistingHeader && !taskRecordResidueName.matches(name)) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
            val match = taskObjectSpoolName.matchEntire(name)
            if (match == null) {
                if (!taskRecordResidueName.matches(name)) rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
                part.add(path); return@forEach
            }
            // A sequence beyond the current object count rejects the plan.
            val sequence = match.groupValues[1].toInt(); if (sequence !in specs.indices) rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
            if (match.groupValues[2] == "part") {
                part.add(path); return@forEach
            }
            // Data without a seal is left when sealObject renames the spool and stops before
            // writing the seal; such data is deleted.
            val seal = workRoot.resolve("object-%06d.seal".format(sequence))
            if (Files.notExists(seal, LinkOption.NOFOLLOW_LINKS)) {
                part.add(path); return@forEach
            }
            if (!Files.isRegularFile(seal, LinkOption.NOFOLLOW_LINKS)) rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
            val decoded = LazyObjectSeal.decode(Files.readAllBytes(seal))
            // A seal that names another fingerprint, sequence, plain size or codec string rejects
            // with SOURCE_CHANGED rather than deleting it.
            if (decoded.fingerprint != fingerprint || decoded.sequence != sequence || decoded.plainBytes != specs[sequence].plainBytes ||
                decoded.record.plainSizeBytes != specs[sequence].plainBytes || decoded.codecVersion != "zstd-jni-1.5.7-2-winns1") rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
            data += sequence to path
        }
    } }
    // Verified markers must form an unbroken prefix; any marker after a gap is rejected.
    var count = 0; var missing = false
    // Example: markers for 0 and 1, none for 2, one for 3 gives LOCAL_IO at 3. Markers for 0, 1
    // and 2 only give count 3.
    for (sequence in specs.indices) {
        val verified = workRoot.resolve("object-%06d.verified".format(sequence))
        if (!Files.exists(verified, LinkOption.NOFOLLOW_LINKS)) { missing = true; continue }
        if (missing || !Files.isRegularFile(verified, LinkOption.NOFOLLOW_LINKS)) rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
        val seal = workRoot.resolve("object-%06d.seal".format(sequence))
        if (!Files.isRegularFile(seal, LinkOption.NOFOLLOW_LINKS)) rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
        val decoded = LazyObjectSeal.decode(Files.readAllBytes(seal))
        if (decoded.fingerprint != fingerprint || decoded.sequence != sequence || decoded.plainBytes != specs[sequence].plainBytes ||
            decoded.record.plainSizeBytes != specs[sequence].plainBytes || decoded.codecVersion != "zstd-jni-1.5.7-2-winns1" ||
            !Files.readAllBytes(verified).contentEquals(objectVerifiedBytes(fingerprint, sequence, decoded))) {
            rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
        }
        count += 1
    }
    // Keeps sealed data only for sequences count and count+1, the next ones prepareNext will ask
    // for. With count 3, data 3 and 4 survive, while data 1 or 5 is deleted.
    val keep = data.filter { it.first >= count && it.first < count + 2 }.map { it.first }.toSet()
    part.forEach(Files::delete); data.filterNot { it.first in keep }.forEach { Files.delete(it.second) }
    // Syncs only when something was deleted.
    if (part.isNotEmpty() || data.size != keep.size) syncDirectory(workRoot)
}

/**
 * Hashes the whole current content. The unchanged checks on both sides tie the digest to the
 * scanned identity; a zero-byte read simply loops again.
 */
internal fun hashFile(entry: SourceEntrySnapshot, root: Path): Sha256Digest {
    entry.requireUnchanged(root); val digest = MessageDigest.getInstance("SHA-256"); val buffer = ByteArray(256 * 1024)
    FileChannel.open(entry.path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
        while (true) { val read = channel.read(ByteBuffer.wrap(buffer)); if (read < 0) break; if (read > 0) digest.update(buffer, 0, read) }
    }
    entry.requireUnchanged(root); return Sha256Digest.parse(digest.digest().hex())
}

/**
 * Each value is fed as a 4-byte big-endian length followed by its UTF-8 bytes, so "ab","c" and
 * "a","bc" hash differently. Null identity fields become empty strings, and virtual content enters
 * by its hash.
 */
internal fun SourceTreeSnapshot.fingerprint(request: CaltaniaGameArchivePlanRequest, virtual: List<LazyVirtualFile>): Sha256Digest {
    val digest = MessageDigest.getInstance("SHA-256")
    fun add(value: String) { val bytes = value.toByteArray(Charsets.UTF_8); digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array()); digest.update(bytes) }
    add(request.publicationTaskId.value); add(request.backupId.value); add(request.gameId.value); add(request.targetId); add(root.toString())
    entries.forEach { entry -> add(entry.relativePath.value); add(entry.identity.regularFile.toString()); add(entry.identity.directory.toString()); add(entry.identity.sizeBytes.toString()); add(entry.identity.modifiedAtMillis.toString()); add(entry.identity.fileKey.orEmpty()); add(entry.identity.unixDevice?.toString().orEmpty()); add(entry.identity.unixInode?.toString().orEmpty()); add(entry.identity.unixChangeTime?.toString().orEmpty()); add(entry.identity.hardLinkCount?.toString().orEmpty()) }
    virtual.forEach { add(it.path.value); add(it.bytes.size.toString()); add(Sha256Digest.ofBytes(it.bytes).value) }
    return Sha256Digest.parse(digest.digest().hex())
}

// Leaves a reserve plus a work window free, then sizes objects so two pending ones fit in the rest.
private fun chooseObjectBytes(root: Path, limits: CaltaniaArchivePlanningLimits, availableBytes: (Path) -> Long): Long {
    // Example: 400 MiB free leaves 256 MiB usable and 128 MiB per pending object, capped at the
    // target. Below 176 MiB free the half drops under 16 MiB (175 MiB gives 15.5), and the
    // exception asks for 176 MiB.
    val available = availableBytes(root)
    val usable = available - 128L * 1024 * 1024 - 16L * 1024 * 1024
    val maximumTwoPending = usable / 2L
    if (maximumTwoPending < 16L * 1024 * 1024) {
        throw StorageSpaceRequiredException(176L * 1024 * 1024, available.coerceAtLeast(0L), root, StorageSpacePhase.UPLOAD)
    }
    return minOf(limits.targetObjectBytes, maximumTwoPending)
}

/**
 * An existing path that is not a plain directory fails require with IllegalArgumentException.
 */
private fun requirePrivateDirectory(path: Path) {
    if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) require(Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) && !Files.isSymbolicLink(path))
    else Files.createDirectories(path)
}

/**
 * writeUTF length-prefixes each string, and the seal enters by the hash of its encoding, so any
 * change to the seal changes the expected marker.
 */
private fun objectVerifiedBytes(fingerprint: Sha256Digest, sequence: Int, seal: LazyObjectSeal) = java.io.ByteArrayOutputStream().use { bytes ->
    java.io.DataOutputStream(bytes).use { out ->
        out.writeUTF("WINNS_OBJECT_VERIFIED_1"); out.writeUTF(fingerprint.value); out.writeInt(sequence); out.writeUTF(Sha256Digest.ofBytes(seal.encode()).value)
    }
    bytes.toByteArray()
}

/**
 * Write-once: an existing record must be byte-identical or require fails with "Task record
 * changed". Otherwise the bytes go to a temp file, are forced, moved atomically into place, and
 * the directory is synced.
 */
internal fun createOnlyRecord(path: Path, bytes: ByteArray) {
    synchronized(recordWriteMonitor) {
        // The lock file sits beside the record, so writers of records in one directory serialise
        // on it.
        require(bytes.size <= 64 * 1024); val lockPath = path.parent.resolve(".record-write.lock")
        FileChannel.open(lockPath, StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { lockChannel ->
            lockChannel.lock().use {
                if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                    require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) && Files.size(path) == bytes.size.toLong() && Arrays.equals(Files.readAllBytes(path), bytes))
                    { "Task record changed" }
                    return
                }
                // The temp file is created in the target's directory so the atomic move stays
                // within one file system; after a successful move, deleteIfExists finds nothing.
                val temp = Files.createTempFile(path.parent, "record-", ".part")
                try { FileChannel.open(temp, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { channel -> val buffer = ByteBuffer.wrap(bytes); while (buffer.hasRemaining()) channel.write(buffer); channel.force(true) }
                    Files.move(temp, path, StandardCopyOption.ATOMIC_MOVE); syncDirectory(path.parent)
                } finally { Files.deleteIfExists(temp) }
            }
        }
    }
}

/**
 * force on a directory channel flushes its entry changes, such as renames and deletions.
 */
internal fun syncDirectory(path: Path) = java.nio.channels.FileChannel.open(path, StandardOpenOption.READ).use { it.force(true) }

private fun sha256Text(value: String) = java.security.MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8)).hex()
/**
 * Two lower-case hex digits per byte, e.g. byte -1 gives "ff".
 */
internal fun ByteArray.hex(): String = joinToString("") { it.toInt().and(0xff).toString(16).padStart(2, '0') }

/**
 * A planned upload whose objects are encoded one at a time, on demand, into the task's work root.
 * Each object is written to a `.part` spool, renamed to `.data` and sealed; once the publisher
 * verifies it remotely, a `.verified` marker is written and its spool is removed, so at most two
 * objects are held locally. The manifest is built only after every object is sealed.
 */
internal class CaltaniaGameArchiveLazyPlan(
    private val request: CaltaniaGameArchivePlanRequest,
    internal val tree: SourceTreeSnapshot,
    private val virtual: List<LazyVirtualFile>,
    private val objectSpecs: List<LazyObjectSpec>,
    internal val workRoot: Path,
    private val fingerprint: Sha256Digest,
    internal val availableBytes: (Path) -> Long,
    private val thermalStatus: () -> Int,
    private val owner: LazyPlanOwnerLock,
) : LazyGameArchiveObjectSourcePort, AutoCloseable {
    val targetId: String get() = request.targetId
    /**
     * Computed once at construction from the specs.
     */
    val sourceBytes: Long = objectSpecs.sumOf { it.plainBytes }
    val objectCount: Int get() = objectSpecs.size

    /** The manifest from [finishManifest]; null until every object is sealed. */
    @Volatile var manifest: ArchiveManifest? = null
        private set

    /** A shortage of local space met while encoding, kept for the caller to report. */
    @Volatile var spaceFailure: StorageSpaceRequiredException? = null
        private set

    /**
     * Filled only by prepareNext and held in memory, so every index must pass through prepareNext
     * on this instance before finishManifest, even when markers already exist on disk.
     */
    private val seals = arrayOfNulls<LazyObjectSeal>(objectSpecs.size)

    /** Plain bytes of every object before [objectIndex], for progress across objects. */
    fun plainBytesBeforeObject(objectIndex: Int): Long =
        objectSpecs.take(objectIndex.coerceIn(0, objectSpecs.size)).sumOf { it.plainBytes }

    /**
     * Returns null past the last object to signal the end.
     */
    override suspend fun prepareNext(index: Int): PreparedGameArchiveObject? = withContext(Dispatchers.IO) {
        if (index !in objectSpecs.indices) return@withContext null
        // A hot device gets a short pause between objects instead of a different encoding, so a
        // resumed task still produces the sealed bytes.
        if (thermalStatus() >= PowerManager.THERMAL_STATUS_SEVERE) delay(500L)
        val seal = try {
            sealObject(index)
        } catch (space: StorageSpaceRequiredException) {
            spaceFailure = space; throw space
        } catch (io: IOException) {
            // An IOException recognised as out-of-space is converted, recorded in spaceFailure and
            // thrown in place of the original; any other IOException is rethrown as is.
            TaskStorageSpace.fromNoSpace(io, workRoot, StorageSpacePhase.UPLOAD, availableBytes)?.let { spaceFailure = it; throw it }
            throw io
        }
        seals[index] = seal
        // The byte source reads the .data spool, whose size and part hashes come from the seal.
        PreparedGameArchiveObject(seal.record, SealedObjectByteSource(dataPath(index), seal.record, seal.parts))
    }

    override suspend fun observeObjectNetworkMillis(expectedObjectIndex: Int, durationMillis: Long) {
        // Only validates its arguments; nothing is recorded.
        require(expectedObjectIndex in objectSpecs.indices && durationMillis >= 0L)
    }

    override suspend fun objectVerified(objectId: ArchiveObjectId) = withContext(Dispatchers.IO) {
        // Objects with identical content share one id, and each of them is verified with it.
        val indices = seals.indices.filter { seals[it]?.record?.objectId == objectId }
        // Fails for an id that no prepared object in this instance produced.
        require(indices.isNotEmpty()) { "Verified object was not prepared" }
        indices.forEach { index ->
            val marker = workRoot.resolve("object-%06d.verified".format(index))
            // A marker that already exists is not rewritten, so repeating the call for one id
            // leaves the existing marker in place.
            if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) createOnlyRecord(marker, objectVerifiedBytes(fingerprint, index, requireNotNull(seals[index])))
            // The local copy is no longer needed once the remote one is verified.
            Files.deleteIfExists(dataPath(index))
        }
        // One directory sync covers every marker written and every spool removed.
        syncDirectory(workRoot)
    }

    override suspend fun finishManifest(): ArchiveManifest = withContext(Dispatchers.IO) {
        // Fails naming the first index that was never sealed in this instance.
        val records = objectSpecs.indices.map { index -> requireNotNull(seals[index]) { "Object $index was not sealed" }.record }
        // One extent list per file index, using the fragments' numbering: tree files first, then
        // virtual files.
        val extents = MutableList(tree.files.size + virtual.size) { mutableListOf<ArchiveExtent>() }
        objectSpecs.forEachIndexed { index, spec ->
            spec.fragments.forEach { fragment ->
                extents[fragment.fileIndex].add(ArchiveExtent(records[index].objectId, fragment.objectOffset, fragment.fileOffset, fragment.length))
            }
        }
        val files = tree.files.mapIndexed { index, entry ->
            ArchiveFile(
                logicalRoot = ArchiveLogicalRoot.GAME_FILES,
                relativePath = entry.relativePath,
                sizeBytes = entry.identity.sizeBytes,
                sha256 = if (entry.identity.sizeBytes == 0L) Sha256Digest.EMPTY_CONTENT else hashFile(entry, tree.root),
                extents = extents[index],
                modifiedAtEpochMillis = entry.identity.modifiedAtMillis,
            )
        } + virtual.mapIndexed { index, file ->
            ArchiveFile(
                logicalRoot = ArchiveLogicalRoot.GAME_FILES,
                relativePath = file.path,
                sizeBytes = file.bytes.size.toLong(),
                sha256 = Sha256Digest.ofBytes(file.bytes),
                extents = extents[tree.files.size + index],
            )
        }
        val directories = tree.directories.map {
            ArchiveDirectory(logicalRoot = ArchiveLogicalRoot.GAME_FILES, relativePath = it.relativePath, modifiedAtEpochMillis = it.identity.modifiedAtMillis)
        }
        // Deduplicated by id because objects with identical stored bytes share one. The result is
        // also published through manifest.
        ArchiveManifest.create(request.backupId, request.gameId, records.distinctBy { it.objectId }, files, directories = directories).also { manifest = it }
    }

    /**
     * Releases the owner lock taken in buildLazyPlan.
     */
    override fun close() = owner.close()

    /**
     * Zero-padded to six digits, e.g. index 7 gives object-000007.data.
     */
    private fun dataPath(index: Int): Path = workRoot.resolve("object-%06d.data".format(index))

    // Reuses a sealed spool left by an earlier attempt; otherwise encodes the object again. The
    // encoding is deterministic, so a re-encoded object must match an existing seal byte for byte.
    private fun sealObject(index: Int): LazyObjectSeal {
        val spec = objectSpecs[index]
        val sealPath = workRoot.resolve("object-%06d.seal".format(index))
        val data = dataPath(index)
        // Reuse needs both files. A seal for another fingerprint or index, or data whose size
        // differs from the stored size, rejects instead of re-encoding over it.
        if (Files.isRegularFile(sealPath, LinkOption.NOFOLLOW_LINKS) && Files.isRegularFile(data, LinkOption.NOFOLLOW_LINKS)) {
            val existing = LazyObjectSeal.decode(Files.readAllBytes(sealPath))
            if (existing.fingerprint == fingerprint && existing.sequence == index && Files.size(data) == existing.record.storedSizeBytes) return existing
            rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
        }
        val sample = readSample(spec, tree, virtual)
        // Compression is decided from the sample alone, by the minimum saving percentage.
        val compression = if (WinNsArchiveCodec.worthwhile(sample, sample.size, MINIMUM_SAVING_PERCENT)) ArchiveCompression.ZSTD else ArchiveCompression.NONE
        val part = workRoot.resolve("object-%06d.part".format(index))
        // A stale spool from an interrupted attempt is removed first, because the open below uses
        // CREATE_NEW.
        Files.deleteIfExists(part)
        val storedBytes = Ref.LongRef()
        val storedHash = MessageDigest.getInstance("SHA-256")
        val plainHash = MessageDigest.getInstance("SHA-256")
        val parts = StoredPartHashes()
        FileChannel.open(part, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val stored = CaltaniaGameArchiveStoredStream(storedBytes, spec, storedHash, parts, channel, this)
            val encoder = WinNsArchiveCodec.encoder(compression, stored, ZSTD_LEVEL)
            writePlain(spec) { bytes, length -> plainHash.update(bytes, 0, length); encoder.write(bytes, 0, length) }
            // The encoder is closed before force(true), so whatever it emits on close is on disk
            // before the rename.
            encoder.close()
            channel.force(true)
        }
        val plainSha = Sha256Digest.parse(plainHash.digest().hex())
        val storedSha = Sha256Digest.parse(storedHash.digest().hex())
        // The id is the stored-bytes hash, so objects with identical stored bytes share one id.
        val record = ArchiveObject(
            objectId = ArchiveObjectId(storedSha.value),
            compression = compression,
            storedSizeBytes = storedBytes.element,
            plainSizeBytes = spec.plainBytes,
            storedSha256 = storedSha,
            plainSha256 = plainSha,
        )
        val seal = LazyObjectSeal(fingerprint, index, spec.plainBytes, record, CODEC_VERSION, parts.finish())
        // Renamed before the seal is written; a crash between the two leaves unsealed data, which
        // residue cleanup deletes.
        Files.move(part, data, StandardCopyOption.ATOMIC_MOVE)
        createOnlyRecord(sealPath, seal.encode())
        syncDirectory(workRoot)
        return seal
    }

    // Streams the object's plain bytes, fragment by fragment, checking each source file before and
    // after it is read.
    private fun writePlain(spec: LazyObjectSpec, sink: (ByteArray, Int) -> Unit) {
        // One 256 KiB buffer is reused, so the sink must consume each chunk before it returns.
        val buffer = ByteArray(256 * 1024)
        spec.fragments.forEach { fragment ->
            if (fragment.fileIndex >= tree.files.size) {
                val bytes = virtual[fragment.fileIndex - tree.files.size].bytes
                var offset = fragment.fileOffset.toInt()
                // Int arithmetic holds because virtual files are at most 1 MiB.
                val end = offset + fragment.length.toInt()
                while (offset < end) {
                    val count = minOf(buffer.size, end - offset)
                    bytes.copyInto(buffer, 0, offset, offset + count)
                    sink(buffer, count); offset += count
                }
                return@forEach
            }
            val entry = tree.files[fragment.fileIndex]
            // The file is checked before and after its window is read, so a change during the read
            // is detected.
            entry.requireUnchanged(tree.root)
            FileChannel.open(entry.path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                channel.position(fragment.fileOffset)
                var remaining = fragment.length
                while (remaining > 0L) {
                    val read = channel.read(ByteBuffer.wrap(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt()))
                    // End of file before the fragment's length means the file shrank.
                    if (read <= 0) rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
                    sink(buffer, read); remaining -= read
                }
            }
            entry.requireUnchanged(tree.root)
        }
    }

    /** Reads a sealed spool; its size and digest are the ones the seal declares. */
    private companion object {
        /**
         * Stored in each seal; it must equal the literal that inspectAndCleanTaskResidue compares
         * against.
         */
        const val CODEC_VERSION = "zstd-jni-1.5.7-2-winns1"
        const val ZSTD_LEVEL = 3
        const val MINIMUM_SAVING_PERCENT = 5
    }
}
