/*
 * Keeps a crash-safe journal in private storage recording which files a multi-file publish
 * replaces, so an interrupted publish can be rolled back or finished on a later launch. initialize
 * writes a checksummed binding.record in a per-operation directory, and markPublished then adds
 * published.record holding that record's digest, which is the commit point. rollback,
 * finishPublished and recoverAll check files against their recorded size and hash before moving or
 * deleting them, then retire the operation by renaming its directory to a completed- name and
 * deleting it. Each create, move and delete is followed by forcing the containing directory so the
 * step survives a crash.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/**
 * The NUL separator keeps pairs such as "ab"+"c" and "a"+"bc" from hashing alike, and the same
 * pair always yields the same id.
 */
internal fun ossSavePublishOperationId(snapshotId: SaveSnapshotId, manifestSha256: Sha256Digest): String =
    "oss-" + Sha256Digest.ofBytes("${snapshotId.value}\u0000${manifestSha256.value}".toByteArray(Charsets.UTF_8)).value

/**
 * For index 2 and extension "new" this gives ".winns-" plus the first 24 hex digits plus "-2.new";
 * validBindingPaths expects "new" for temporaries and "old" for backups.
 */
internal fun artifactName(operationId: String, index: Int, extension: String): String =
    ".winns-${operationId.removePrefix("oss-").take(24)}-$index.$extension"

/**
 * Writes a big-endian 4-byte length, then the bytes; empty or over-16384-byte strings throw,
 * matching readBounded.
 */
internal fun DataOutputStream.writeBounded(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    require(bytes.size in 1..16384)
    writeInt(bytes.size); write(bytes)
}

/**
 * The length is checked before allocating, and the strict decoder throws on malformed bytes
 * instead of substituting, so a damaged record fails to decode.
 */
internal fun DataInputStream.readBounded(): String {
    val count = readInt(); require(count in 1..16384)
    val bytes = ByteArray(count); readFully(bytes)
    return Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
}

/**
 * Each move or delete of a destination, temporary or backup file below is gated on this check.
 */
internal fun Path.hasIdentity(identity: OssSaveFileIdentity): Boolean =
    verifiedRegularFile(identity.sizeBytes, identity.sha256)

/**
 * A symlink, even one to a directory, or any error while checking gives false.
 */
internal fun safeDirectory(path: Path): Boolean = try {
    Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) &&
        !Files.isSymbolicLink(path)
} catch (e: Exception) {
    false
}

/**
 * Forces the directory itself to flush entries just created, renamed or deleted in it; failures
 * propagate to the caller.
 */
internal fun forceDirectory(path: Path) {
    FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use {
        it.force(true)
    }
}

/** Copies the elements into a new read-only list. */
internal fun <T> Iterable<T>.toList(): List<T> = buildList {
    // Snapshots a directory stream, so callers can move or delete entries after the stream closes.
    for (value in this@toList) add(value)
}

/**
 * Masking to 0..255 keeps negative bytes right: -1 gives "ff", 10 gives "0a".
 */
internal fun ByteArray.lowerHex(): String = buildString(size * 2) {
    for (value in this@lowerHex) append(value.toInt().and(0xFF).toString(16).padStart(2, '0'))
}

internal class OssSavePublishJournal(
    privateStorageRoot: Path,
    targetFilesRoot: Path,
    private val atomicMove: (Path, Path) -> Unit,
) {
    /**
     * Normalized once so later startsWith and parent comparisons compare like with like.
     */
    private val privateStorageRoot = privateStorageRoot.toAbsolutePath().normalize()
    private val targetFilesRoot = targetFilesRoot.toAbsolutePath().normalize()
    /**
     * Every operation directory is a direct child of this fixed path.
     */
    private val journalRoot = this.privateStorageRoot
        .resolve(JOURNAL_RELATIVE_ROOT)
        .normalize()

    init {
        require(this.privateStorageRoot.isAbsolute && this.targetFilesRoot.isAbsolute)
        require(journalRoot.startsWith(this.privateStorageRoot))
    }

    /**
     * Any entry other than a discardable completed directory counts; a missing root means none.
     */
    fun hasPending(): Boolean =
        try {
            if (!Files.exists(journalRoot, LinkOption.NOFOLLOW_LINKS)) {
                false
            } else {
                // An unsafe journal root is treated as pending work.
                !safeDirectory(journalRoot) ||
                    Files.newDirectoryStream(journalRoot).use { stream ->
                        stream.any { !isDiscardableCompletedRoot(it) }
                    }
            }
        } catch (_: Exception) {
            // A failure to inspect never reports false.
            true
        }

    /**
     * Handles entries in listing order and stops at the first it cannot handle, leaving later ones
     * untouched; any unexpected name or stray file blocks. RECOVERED means at least one entry was
     * cleaned up or reconciled.
     */
    fun recoverAll(): OssSavePublishRecovery {
        if (!Files.exists(journalRoot, LinkOption.NOFOLLOW_LINKS)) {
            return OssSavePublishRecovery.CLEAN
        }
        if (!safeDirectory(privateStorageRoot) || !safeDirectory(journalRoot)) {
            return OssSavePublishRecovery.BLOCKED
        }
        val operations = try {
            // Listed up front because the loop renames and deletes entries of this same directory.
            Files.newDirectoryStream(journalRoot).use { it.toList() }
        } catch (_: Exception) {
            return OssSavePublishRecovery.BLOCKED
        }
        var recovered = false
        for (operationRoot in operations) {
            val name = operationRoot.fileName.toString()
            // A completed root is an operation whose final deletion was interrupted.
            if (COMPLETED_OPERATION_NAME.matches(name)) {
                if (!cleanupCompletedRoot(operationRoot)) return OssSavePublishRecovery.BLOCKED
                recovered = true
                continue
            }
            if (!OPERATION_NAME.matches(name) || !safeDirectory(operationRoot)) {
                return OssSavePublishRecovery.BLOCKED
            }
            when (recoverOperationRoot(operationRoot)) {
                OssSavePublishRecovery.CLEAN -> Unit
                OssSavePublishRecovery.RECOVERED -> recovered = true
                OssSavePublishRecovery.BLOCKED -> return OssSavePublishRecovery.BLOCKED
            }
        }
        return if (recovered) OssSavePublishRecovery.RECOVERED else OssSavePublishRecovery.CLEAN
    }

    /**
     * Returns false with no side effects for bad paths, and false after removing the new directory
     * on any later error, including an existing directory for the same id.
     */
    fun initialize(binding: OssSavePublishBinding): Boolean {
        if (!validBindingPaths(binding)) return false
        var createdRoot: Path? = null
        return try {
            ensureSafeDirectory(privateStorageRoot, boundary = privateStorageRoot)
            ensureSafeDirectory(journalRoot, boundary = privateStorageRoot)
            val root = operationRoot(binding.operationId)
            // This fails if the operation root already exists, and only a root made here is
            // cleaned up after a failure.
            createdRoot = Files.createDirectory(root)
            // The new directory is made durable before the record inside it is written and forced.
            forceDirectory(journalRoot)
            writeForced(root.resolve("binding.record"), encode(binding))
            forceDirectory(root)
            true
        } catch (_: Exception) {
            createdRoot?.let { cleanupFailedInitialization(it) }
            false
        }
    }

    /**
     * Writes the commit marker only when the stored record decodes to exactly this binding; an
     * existing marker makes CREATE_NEW fail, so this returns false.
     */
    fun markPublished(binding: OssSavePublishBinding): Boolean = try {
        val operationRoot = operationRoot(binding.operationId)
        val persisted = readBinding(operationRoot)?.takeIf { it.binding == binding } ?: return false
        val marker = operationRoot.resolve("published.record")
        writeForced(marker, persisted.digest.value.toByteArray(Charsets.US_ASCII))
        forceDirectory(marker.parent)
        true
    } catch (_: Exception) {
        false
    }

    /**
     * A valid marker means the new files are committed, so rollback refuses and finishPublished
     * must be used instead.
     */
    fun rollback(binding: OssSavePublishBinding): Boolean {
        return try {
            val operationRoot = operationRoot(binding.operationId)
            val persisted = readBinding(operationRoot)?.takeIf { it.binding == binding }
                ?: return false
            when (publishedMarkerState(operationRoot, persisted.digest)) {
                PublishedMarkerState.VALID -> return false
                // A damaged marker is not a commit; it is removed durably before any file is
                // restored, as recovery also does.
                PublishedMarkerState.INVALID -> {
                    Files.delete(operationRoot.resolve("published.record"))
                    forceDirectory(operationRoot)
                }
                PublishedMarkerState.ABSENT -> Unit
            }
            // The journal is retired only if every entry was restored, so a failed rollback stays
            // pending.
            rollbackEntries(binding.entries) && cleanupOperation(operationRoot)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * False on any mismatch or error, leaving the journal pending for recovery.
     */
    fun finishPublished(binding: OssSavePublishBinding): Boolean = try {
        val operationRoot = operationRoot(binding.operationId)
        val persisted = readBinding(operationRoot)?.takeIf { it.binding == binding }
            ?: return false
        publishedMarkerMatches(operationRoot, persisted.digest) &&
            finishPublishedEntries(binding.entries) &&
            cleanupOperation(operationRoot)
    } catch (_: Exception) {
        false
    }

    /**
     * An empty directory never got a record and is just retired; extra files, a bad record or
     * invalid paths block. A valid marker rolls forward, an absent one rolls back, a damaged one
     * is deleted then rolled back.
     */
    private fun recoverOperationRoot(operationRoot: Path): OssSavePublishRecovery {
        val names = try {
            Files.newDirectoryStream(operationRoot).use { stream ->
                stream.map { it.fileName.toString() }.toSet()
            }
        } catch (_: Exception) {
            return OssSavePublishRecovery.BLOCKED
        }
        if (names.isEmpty()) {
            return if (cleanupOperation(operationRoot)) OssSavePublishRecovery.RECOVERED
            else OssSavePublishRecovery.BLOCKED
        }
        if (names.any { it != "binding.record" && it != "published.record" }) {
            return OssSavePublishRecovery.BLOCKED
        }
        val persisted = readBinding(operationRoot)
            ?: return OssSavePublishRecovery.BLOCKED
        // A record copied into another operation's directory is not acted on.
        if (persisted.binding.operationId != operationRoot.fileName.toString() ||
            !validBindingPaths(persisted.binding)
        ) {
            return OssSavePublishRecovery.BLOCKED
        }
        val reconciled = when (publishedMarkerState(operationRoot, persisted.digest)) {
            PublishedMarkerState.VALID -> finishPublishedEntries(persisted.binding.entries)
            // A failed delete or force skips the rollback and yields BLOCKED.
            PublishedMarkerState.INVALID -> runCatching {
                Files.delete(operationRoot.resolve("published.record"))
                forceDirectory(operationRoot)
            }.isSuccess && rollbackEntries(persisted.binding.entries)
            PublishedMarkerState.ABSENT -> rollbackEntries(persisted.binding.entries)
        }
        return if (reconciled && cleanupOperation(operationRoot)) {
            OssSavePublishRecovery.RECOVERED
        } else {
            OssSavePublishRecovery.BLOCKED
        }
    }

    /**
     * Restores entries last first, stopping at the first file matching neither expected identity;
     * entries already handled stay restored, and a restored entry passes again unchanged on a
     * later run.
     */
    private fun rollbackEntries(entries: List<OssSavePublishEntry>): Boolean {
        for (entry in entries.asReversed()) {
            val backupPresent = Files.exists(entry.backup, LinkOption.NOFOLLOW_LINKS)
            val destinationPresent = Files.exists(entry.destination, LinkOption.NOFOLLOW_LINKS)
            val original = entry.original
            // The original was moved aside, so any destination must be the replacement; a crash
            // between the delete and the move leaves no destination, and the move alone completes.
            if (backupPresent) {
                if (original == null ||
                    !entry.backup.hasIdentity(original)
                ) {
                    return false
                }
                if (destinationPresent) {
                    if (!entry.destination.hasIdentity(entry.replacement)) return false
                    Files.delete(entry.destination)
                    forceDirectory(entry.destination.parent)
                }
                atomicMove(entry.backup, entry.destination)
                forceDirectory(entry.destination.parent)
                if (!entry.destination.hasIdentity(original)) return false
            } else if (original != null) {
                if (!destinationPresent ||
                    !entry.destination.hasIdentity(original)
                ) {
                    return false
                }
            } else if (destinationPresent) {
                if (!entry.destination.hasIdentity(entry.replacement)) return false
                Files.delete(entry.destination)
                forceDirectory(entry.destination.parent)
            }
            // The temporary is removed in every branch, but only if it is the replacement.
            if (Files.exists(entry.temporary, LinkOption.NOFOLLOW_LINKS)) {
                if (!entry.temporary.hasIdentity(entry.replacement)) return false
                Files.delete(entry.temporary)
                forceDirectory(entry.temporary.parent)
            }
        }
        return true
    }

    /**
     * All destinations are checked before anything is deleted, so a partly published set keeps its
     * temporaries and backups.
     */
    private fun finishPublishedEntries(
        entries: List<OssSavePublishEntry>,
    ): Boolean {
        if (entries.any { !it.destination.hasIdentity(it.replacement) }) {
            return false
        }
        for (entry in entries) {
            if (Files.exists(entry.temporary, LinkOption.NOFOLLOW_LINKS)) {
                if (!entry.temporary.hasIdentity(entry.replacement)) return false
                Files.delete(entry.temporary)
            }
            if (Files.exists(entry.backup, LinkOption.NOFOLLOW_LINKS)) {
                // A backup with no recorded original cannot be verified, so it blocks.
                val original = entry.original ?: return false
                if (!entry.backup.hasIdentity(original)) return false
                Files.delete(entry.backup)
            }
            // One force covers both deletions, since both files share the destination's directory.
            forceDirectory(entry.destination.parent)
        }
        return true
    }

    /**
     * The destination must lie strictly inside targetFilesRoot, with startsWith comparing whole
     * name elements; for index 0 the temporary must be named ".winns-" plus the first 24 id digits
     * plus "-0.new", and the backup likewise ending ".old".
     */
    private fun validBindingPaths(binding: OssSavePublishBinding): Boolean =
        binding.entries.all { entry ->
            entry.destination.startsWith(targetFilesRoot) &&
                entry.destination != targetFilesRoot &&
                entry.temporary.parent == entry.destination.parent &&
                entry.backup.parent == entry.destination.parent &&
                entry.temporary.fileName.toString() ==
                    artifactName(binding.operationId, entry.index, "new") &&
                entry.backup.fileName.toString() ==
                    artifactName(binding.operationId, entry.index, "old")
        }

    private fun publishedMarkerMatches(
        operationRoot: Path,
        digest: Sha256Digest,
    ): Boolean = publishedMarkerState(operationRoot, digest) == PublishedMarkerState.VALID

    /**
     * Valid only for a real 64-byte file equal to the record digest's ASCII hex; unreadable
     * markers count as invalid.
     */
    private fun publishedMarkerState(
        operationRoot: Path,
        digest: Sha256Digest,
    ): PublishedMarkerState {
        val marker = operationRoot.resolve("published.record")
        return try {
            if (!Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
                PublishedMarkerState.ABSENT
            } else if (!Files.isRegularFile(marker, LinkOption.NOFOLLOW_LINKS) ||
                Files.isSymbolicLink(marker) ||
                Files.size(marker) != 64L ||
                !MessageDigest.isEqual(
                    Files.readAllBytes(marker),
                    digest.value.toByteArray(Charsets.US_ASCII),
                )
            ) {
                PublishedMarkerState.INVALID
            } else {
                PublishedMarkerState.VALID
            }
        } catch (_: Exception) {
            PublishedMarkerState.INVALID
        }
    }

    /**
     * The rename makes the operation non-pending in one step; true is returned once it is durable
     * even if deletion fails, and a same-named completed root makes this false.
     */
    private fun cleanupOperation(operationRoot: Path): Boolean = try {
        val completedRoot = completedOperationRoot(operationRoot)
        require(!Files.exists(completedRoot, LinkOption.NOFOLLOW_LINKS))
        atomicMove(operationRoot, completedRoot)
        forceDirectory(journalRoot)
        // A leftover completed root is cleaned up by a later recovery.
        cleanupCompletedRoot(completedRoot)
        true
    } catch (_: Exception) {
        false
    }

    /**
     * deleteIfExists tolerates a record already removed by an earlier interrupted attempt.
     */
    private fun cleanupCompletedRoot(completedRoot: Path): Boolean = try {
        if (!isDiscardableCompletedRoot(completedRoot)) {
            false
        } else {
            Files.deleteIfExists(completedRoot.resolve("published.record"))
            Files.deleteIfExists(completedRoot.resolve("binding.record"))
            Files.delete(completedRoot)
            forceDirectory(journalRoot)
            true
        }
    } catch (_: Exception) {
        false
    }

    /**
     * An empty completed directory also qualifies, since all() is true with no children.
     */
    private fun isDiscardableCompletedRoot(path: Path): Boolean {
        val name = path.fileName.toString()
        if (!COMPLETED_OPERATION_NAME.matches(name) || !safeDirectory(path)) {
            return false
        }
        return try {
            Files.newDirectoryStream(path).use { stream ->
                stream.all { child ->
                    val childName = child.fileName.toString()
                    childName == "binding.record" || childName == "published.record"
                }
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Each step runs separately so one failure does not skip the rest; the directory delete
     * succeeds only once it is empty.
     */
    private fun cleanupFailedInitialization(operationRoot: Path) {
        runCatching { Files.deleteIfExists(operationRoot.resolve("published.record")) }
        runCatching { Files.deleteIfExists(operationRoot.resolve("binding.record")) }
        runCatching { Files.deleteIfExists(operationRoot) }
        runCatching { forceDirectory(journalRoot) }
    }

    /**
     * Rejects ids containing separators or "..", such as "../x"; callers catch the exception.
     */
    private fun operationRoot(operationId: String): Path =
        journalRoot.resolve(operationId).normalize().also {
            require(it.parent == journalRoot)
        }

    private fun completedOperationRoot(operationRoot: Path): Path =
        journalRoot.resolve("completed-${operationRoot.fileName}").normalize().also {
            require(it.parent == journalRoot)
        }

    /**
     * Null when the file is missing, a link, out of range, fails its checksum or does not decode.
     */
    private fun readBinding(operationRoot: Path): PersistedBinding? = try {
        val path = operationRoot.resolve("binding.record")
        // The record is a non-empty body followed by its 32-byte SHA-256, at most 16 MiB in total.
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ||
            Files.isSymbolicLink(path) ||
            Files.size(path) !in 33L..16_777_216L
        ) {
            null
        } else {
            val bytes = Files.readAllBytes(path)
            // For a 40-byte file the body is bytes 0..7 and the checksum bytes 8..39.
            val body = bytes.copyOfRange(0, bytes.size - 32)
            val suppliedDigest = bytes.copyOfRange(bytes.size - 32, bytes.size)
            val actualDigest = MessageDigest.getInstance("SHA-256").digest(body)
            if (!MessageDigest.isEqual(actualDigest, suppliedDigest)) {
                null
            } else {
                PersistedBinding(
                    binding = decodeBody(body),
                    digest = Sha256Digest.parse(actualDigest.lowerHex()),
                )
            }
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Version 1 body in fixed field order, each original identity behind a presence flag, then the
     * body's SHA-256; decodeBody must read in exactly this order.
     */
    private fun encode(binding: OssSavePublishBinding): ByteArray {
        val body = ByteArrayOutputStream()
        DataOutputStream(body).use { output ->
            output.writeInt(1)
            output.writeBounded(binding.operationId)
            output.writeBounded(binding.snapshotId.value)
            output.writeBounded(binding.manifestSha256.value)
            output.writeInt(binding.entries.size)
            for (entry in binding.entries) {
                output.writeInt(entry.index)
                output.writeBounded(entry.destination.toString())
                output.writeBounded(entry.temporary.toString())
                output.writeBounded(entry.backup.toString())
                output.writeLong(entry.replacement.sizeBytes)
                output.writeBounded(entry.replacement.sha256.value)
                output.writeBoolean(entry.original != null)
                entry.original?.let { original ->
                    output.writeLong(original.sizeBytes)
                    output.writeBounded(original.sha256.value)
                }
            }
        }
        // Read after use has closed the stream, so all writes are in the buffer.
        val encodedBody = body.toByteArray()
        // Keeps the record within the 16 MiB readBinding accepts.
        require(encodedBody.size + 32L <= 16_777_216L)
        val digest = MessageDigest.getInstance("SHA-256").digest(encodedBody)
        return encodedBody + digest
    }

    /**
     * Throws on a wrong version, an entry count outside 1..100000, an out-of-sequence index or a
     * bad field; the constructors then recheck their own rules.
     */
    private fun decodeBody(body: ByteArray): OssSavePublishBinding =
        DataInputStream(ByteArrayInputStream(body)).use { input ->
            require(input.readInt() == 1)
            val operationId = input.readBounded()
            val snapshotId = SaveSnapshotId(input.readBounded())
            val manifestSha256 = Sha256Digest.parse(input.readBounded())
            val entryCount = input.readInt()
            require(entryCount in 1..100_000)
            // The flag is read inside takeIf, so identity fields are read only when it is true.
            val entries = (0 until entryCount).map {
                require(input.readInt() == it)
                OssSavePublishEntry(
                    index = it,
                    destination = Path.of(input.readBounded()).normalize(),
                    temporary = Path.of(input.readBounded()).normalize(),
                    backup = Path.of(input.readBounded()).normalize(),
                    replacement = OssSaveFileIdentity(
                        sizeBytes = input.readLong(),
                        sha256 = Sha256Digest.parse(input.readBounded()),
                    ),
                    original = input.takeIf { it.readBoolean() }?.let {
                        OssSaveFileIdentity(
                            sizeBytes = it.readLong(),
                            sha256 = Sha256Digest.parse(it.readBounded()),
                        )
                    },
                )
            }
            // A ByteArrayInputStream reports exactly its unread bytes, so trailing data is
            // rejected.
            require(input.available() == 0)
            OssSavePublishBinding(operationId, snapshotId, manifestSha256, entries)
        }

    /**
     * Walks down one name element at a time, creating missing directories and forcing each parent;
     * a symlink at any level stops the walk.
     */
    private fun ensureSafeDirectory(path: Path, boundary: Path) {
        require(boundary.isAbsolute && boundary == boundary.normalize())
        require(
            path.isAbsolute &&
                path == path.normalize() &&
                path.startsWith(boundary)
        )
        require(safeDirectory(boundary))
        var current = boundary
        for (segment in boundary.relativize(path)) {
            current = current.resolve(segment).normalize()
            require(current.startsWith(boundary))
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(current)
                forceDirectory(current.parent)
            }
            require(safeDirectory(current))
        }
        forceDirectory(current)
    }

    /**
     * CREATE_NEW never overwrites an existing record, check stops a write loop that makes no
     * progress, and force(true) flushes content and metadata before closing.
     */
    private fun writeForced(path: Path, data: ByteArray) {
        FileChannel.open(
            path,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            val buffer = ByteBuffer.wrap(data)
            while (buffer.hasRemaining()) {
                check(channel.write(buffer) > 0)
            }
            channel.force(true)
        }
    }

    /**
     * The digest is what a valid published.record must contain.
     */
    private data class PersistedBinding(
        val binding: OssSavePublishBinding,
        val digest: Sha256Digest,
    )

    private enum class PublishedMarkerState {
        ABSENT,
        VALID,
        INVALID,
    }

    private companion object {
        /**
         * Same pattern the binding requires; recoverAll blocks on any other name.
         */
        private val OPERATION_NAME = Regex("oss-[0-9a-f]{64}")
        private val COMPLETED_OPERATION_NAME = Regex("completed-oss-[0-9a-f]{64}")
        private val JOURNAL_RELATIVE_ROOT = Path.of(
            "winns-backup-v1",
            "save-oss",
            "publish-journal-v1",
        )
    }
}
