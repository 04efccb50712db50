/*
 * Keeps one record per file under a root directory, each file wrapped in a binary envelope that
 * carries a checksum, and moves unreadable files into a quarantine folder. Every public call
 * switches to the IO dispatcher and runs inside guarded. guarded holds an in-process lock and an
 * OS file lock, so calls for one record type on the same root run one at a time. A write first
 * passes an optimistic revision check, then goes to a synced temporary file that is renamed over
 * the target. A BinaryRecordCodec supplies the type id, key, revision and payload bytes that the
 * envelope wraps and checks on read.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.repository.QuarantineToken
import dev.obnofen.core.backup.repository.QuarantinedRecord
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryIssueCode
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryRecordKey
import dev.obnofen.core.backup.repository.RepositoryRejectionCode
import dev.obnofen.core.backup.repository.RepositoryScan
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.RepositoryWrite
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.FileOutputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads an int length prefix, then that many bytes as strict UTF-8. A length outside 0..maxBytes,
 * negative included, is rejected before allocation, so a corrupt prefix cannot request a huge
 * array.
 */
internal fun DataInputStream.readBoundedText(maxBytes: Int): String {
    val length = readInt()
    if (length !in 0..maxBytes) throw RecordDecodeException(RepositoryIssueCode.INTEGRITY_FAILED)
    val bytes = ByteArray(length)
    readFully(bytes)
    return try {
        // REPORT makes bad byte sequences throw instead of being replaced, so damaged text
        // surfaces as INTEGRITY_FAILED rather than as a quietly altered string.
        StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (error: Exception) {
        throw RecordDecodeException(RepositoryIssueCode.INTEGRITY_FAILED, error)
    }
}

/**
 * Mirror of readBoundedText: an int byte count, then the UTF-8 bytes. Text over maxBytes throws
 * IllegalArgumentException, which guarded reports as IO_FAILURE when it happens during a write.
 */
internal fun DataOutputStream.writeBoundedText(value: String, maxBytes: Int) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    require(bytes.size <= maxBytes) { "Envelope text is too large" }
    writeInt(bytes.size)
    write(bytes)
}

internal class AtomicBinaryRecordStore<T : Any>(
    private val root: Path,
    private val codec: BinaryRecordCodec<T>,
) {
    private val normalizedRoot = root.toAbsolutePath().normalize()
    /**
     * records/<typeId> holds live envelopes, quarantine/<typeId> holds files moved aside, and
     * locks/<typeId>.lock is the OS lock file. Stores with different type ids share only the root.
     */
    private val recordsDir = normalizedRoot.resolve("records").resolve(codec.typeId)
    private val quarantineDir = normalizedRoot.resolve("quarantine").resolve(codec.typeId)
    private val lockPath = normalizedRoot.resolve("locks").resolve("${codec.typeId}.lock")
    /**
     * The companion map gives all instances in the process one ReentrantLock per lock path. Two
     * stores for the same root and type id therefore wait on each other before taking the file
     * lock.
     */
    private val processLock = locks.computeIfAbsent(lockPath.toString()) { ReentrantLock() }

    /**
     * Returns Found, Missing or Quarantined from readLocked. Any thrown failure becomes
     * Unavailable, including an IOException rethrown by decodeFileLocked. Because repair is true,
     * a corrupt file is moved to quarantine during the read.
     */
    suspend fun read(key: String): RepositoryRead<T> = withContext(Dispatchers.IO) {
        guarded { prepareDirectories(); readLocked(key, repair = true) }
            .getOrElse { RepositoryRead.Unavailable(it.repositoryIssue()) }
    }

    /**
     * Decodes each *.wbr file in file-name order. Names are key digests, so this is not key order.
     * Values that pass predicate are kept and quarantine entries are collected. A single
     * Unavailable or I/O error aborts the whole scan as Unavailable instead of returning a partial
     * list.
     */
    suspend fun scan(predicate: (T) -> Boolean = { true }): RepositoryScanResult<T> =
        withContext(Dispatchers.IO) {
            guarded {
                prepareDirectories()
                val records = mutableListOf<T>()
                val quarantined = mutableListOf<QuarantinedRecord>()
                Files.newDirectoryStream(recordsDir, "*.wbr").use { paths ->
                    paths.sortedBy { it.fileName.toString() }.forEach { path ->
                        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                            // Links and non-regular files are moved aside. The name up to its
                            // first dot is offered as the key, and quarantineLocked replaces it
                            // with a digest if it is not a valid key.
                            quarantined += quarantineLocked(path, path.fileName.toString().substringBefore('.'), RepositoryIssueCode.INTEGRITY_FAILED)
                            return@forEach
                        }
                        // No key is known here, so decodeFileLocked takes the key from the
                        // envelope and only checks it against the file name.
                        when (val current = decodeFileLocked(path, expectedKey = null, repair = true)) {
                            is RepositoryRead.Found -> if (predicate(current.value)) records += current.value
                            is RepositoryRead.Quarantined -> quarantined += current.record
                            RepositoryRead.Missing -> Unit
                            is RepositoryRead.Unavailable -> throw IOException(current.issue.name)
                        }
                    }
                }
                RepositoryScanResult.Completed(RepositoryScan(records, quarantined))
            }.getOrElse { RepositoryScanResult.Unavailable(it.repositoryIssue()) }
        }

    /**
     * Compare-and-set write. The current record is read, and quarantined if corrupt. Its revision
     * is checked against expectation, then the new revision must be exactly the next one. Example:
     * with Revision(4), a stored revision 4 and a value at revision 5, the write succeeds. A
     * stored revision 3 gives Conflict(3). A value at revision 6 gives Rejected(INVALID_RECORD).
     */
    suspend fun store(value: T, expectation: RecordExpectation): RepositoryWrite<T> =
        withContext(Dispatchers.IO) {
            guarded {
                prepareDirectories()
                val key = codec.recordKey(value)
                val newRevision = codec.revision(value)
                val existing = readLocked(key, repair = true)
                // A record that failed to decode blocks the write, even though its file has just
                // been moved aside. MALFORMED_RECORD and any other unlisted issue become
                // INVALID_RECORD.
                if (existing is RepositoryRead.Quarantined) {
                    return@guarded RepositoryWrite.Rejected(
                        when (existing.record.issue) {
                            RepositoryIssueCode.UNSUPPORTED_SCHEMA -> RepositoryRejectionCode.UNSUPPORTED_SCHEMA
                            RepositoryIssueCode.INTEGRITY_FAILED -> RepositoryRejectionCode.INTEGRITY_FAILED
                            else -> RepositoryRejectionCode.INVALID_RECORD
                        },
                    )
                }
                if (existing is RepositoryRead.Unavailable) {
                    return@guarded RepositoryWrite.Unavailable(existing.issue)
                }
                // This is null when no record exists, which only RecordExpectation.Absent accepts.
                val actualRevision = (existing as? RepositoryRead.Found)?.value?.let(codec::revision)
                if (!expectation.matches(actualRevision)) {
                    return@guarded RepositoryWrite.Conflict(actualRevision)
                }
                if (!expectation.acceptsNewRevision(newRevision)) {
                    return@guarded RepositoryWrite.Rejected(RepositoryRejectionCode.INVALID_RECORD)
                }
                // BinaryWriter.text throws IllegalArgumentException for strings over 65536 bytes.
                // That exception, like any IllegalArgumentException from encode, becomes a
                // rejection instead of IO_FAILURE.
                val payload = try {
                    codec.encode(value)
                } catch (_: IllegalArgumentException) {
                    return@guarded RepositoryWrite.Rejected(RepositoryRejectionCode.INVALID_RECORD)
                }
                // Same 67,108,864-byte upper bound that decodeFileLocked enforces on read.
                if (payload.size > 67_108_864) {
                    return@guarded RepositoryWrite.Rejected(RepositoryRejectionCode.INVALID_RECORD)
                }
                writeEnvelopeLocked(key, newRevision, payload)
                RepositoryWrite.Stored(value)
            }.getOrElse { RepositoryWrite.Unavailable(it.repositoryIssue()) }
        }

    /**
     * Removes the file for key without decoding it. Returns true only when a file was there and
     * got deleted. Any failure gives false, including an invalid key rejected by recordPath.
     */
    suspend fun delete(key: String): Boolean = withContext(Dispatchers.IO) {
        guarded { prepareDirectories(); Files.deleteIfExists(recordPath(key)) }.getOrDefault(false)
    }

    private fun readLocked(key: String, repair: Boolean): RepositoryRead<T> {
        val path = recordPath(key)
        // Missing only when nothing at all sits at the path, not even a dangling link.
        // NOFOLLOW_LINKS makes a symlink count as present, so it is quarantined rather than
        // followed.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return RepositoryRead.Missing
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            return RepositoryRead.Quarantined(quarantineLocked(path, key, RepositoryIssueCode.INTEGRITY_FAILED))
        }
        return decodeFileLocked(path, key, repair)
    }

    /**
     * Parses the envelope in the order writeEnvelopeLocked writes it: magic, version 1, type id,
     * key, revision, payload size, 32-byte SHA-256, payload. It then requires end of file, a
     * matching hash, and a decoded value whose key and revision equal the header's. Any failed
     * check throws RecordDecodeException, which the catch below handles.
     */
    private fun decodeFileLocked(
        path: Path,
        expectedKey: String?,
        repair: Boolean,
    ): RepositoryRead<T> {
        // This is the best key known so far for a quarantine entry: the caller's key, or else the
        // file name up to its first dot. It is replaced by the envelope key once that key passes
        // isRepositoryKey.
        var discoveredKey = expectedKey ?: path.fileName.toString().substringBefore('.')
        return try {
            DataInputStream(BufferedInputStream(Files.newInputStream(path))).use { input ->
                // Envelope magic number
                if (input.readLong() != 6289644452910879281L) integrityFailure("record magic")
                // Another envelope version is reported as UNSUPPORTED_SCHEMA, not
                // INTEGRITY_FAILED, so store maps it to its own rejection code.
                if (input.readInt() != 1) throw RecordDecodeException(RepositoryIssueCode.UNSUPPORTED_SCHEMA)
                val type = input.readBoundedText(64)
                if (type != codec.typeId) integrityFailure("record type")
                val payloadKey = input.readBoundedText(512)
                if (payloadKey.isRepositoryKey()) discoveredKey = payloadKey
                if (!payloadKey.isRepositoryKey()) integrityFailure("record key")
                if (expectedKey != null && payloadKey != expectedKey) integrityFailure("record identity")
                // Binds the file to its key: the name must be the digest of the stored key. A file
                // copied or renamed to another key's name fails here.
                if (path.fileName.toString() != filenameFor(payloadKey)) integrityFailure("record filename")
                val revision = input.readLong()
                if (revision < 0L) integrityFailure("record revision")
                val payloadSize = input.readInt()
                // Checked before allocation; a size of zero is refused as well.
                if (payloadSize !in 1..67_108_864) integrityFailure("payload size")
                val expectedHash = ByteArray(32).also(input::readFully)
                val payload = ByteArray(payloadSize).also(input::readFully)
                // Any byte after the payload makes read() return something other than -1.
                if (input.read() != -1) integrityFailure("trailing envelope bytes")
                if (!MessageDigest.isEqual(expectedHash, sha256(payload))) integrityFailure("payload hash")
                // Codecs built on decodePayload throw RecordDecodeException, for example
                // UNSUPPORTED_SCHEMA, and the catch below keeps that issue.
                val value = codec.decode(payload)
                // Rejects an envelope whose header disagrees with the payload it carries.
                if (
                    codec.recordKey(value) != payloadKey ||
                    codec.revision(value) != revision
                ) {
                    integrityFailure("payload identity")
                }
                RepositoryRead.Found(value)
            }
        } catch (error: Exception) {
            // Real I/O errors propagate to guarded and become Unavailable. An EOFException means
            // the file ended early and is treated as corruption.
            if (error is IOException && error !is EOFException) throw error
            val issue = when (error) {
                is RecordDecodeException -> error.issue
                else -> RepositoryIssueCode.INTEGRITY_FAILED
            }
            // With repair off, the file stays where it is and the failure is reported as
            // Unavailable.
            if (!repair) {
                RepositoryRead.Unavailable(RepositoryIssueCode.IO_FAILURE)
            } else {
                RepositoryRead.Quarantined(quarantineLocked(path, discoveredKey, issue))
            }
        }
    }

    /**
     * Writes the whole envelope to a temporary file beside the target, syncs it, then renames it
     * over the target. With an atomic move, the target is therefore either the old file or the
     * complete new one. The temporary name starts with a dot and ends in .tmp, so scan's *.wbr
     * pattern skips it.
     */
    private fun writeEnvelopeLocked(key: String, revision: Long, payload: ByteArray) {
        val destination = recordPath(key)
        val temporary = recordsDir.resolve(".${destination.fileName}.${UUID.randomUUID()}.tmp")
        try {
            FileOutputStream(temporary.toFile()).use { fileOutput ->
                DataOutputStream(BufferedOutputStream(fileOutput)).use { output ->
                    output.writeLong(6289644452910879281L)
                    output.writeInt(1)
                    output.writeBoundedText(codec.typeId, 64)
                    output.writeBoundedText(key, 512)
                    output.writeLong(revision)
                    output.writeInt(payload.size)
                    output.write(sha256(payload))
                    output.write(payload)
                    output.flush()
                    // Flushed first so the buffered bytes reach the descriptor before sync forces
                    // them to storage.
                    fileOutput.fd.sync()
                }
            }
            try {
                Files.move(
                    temporary,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Used when the file system cannot rename atomically; the replace is then not
                // all-or-nothing.
                Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary file is already gone, so this only removes
            // leftovers of a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Moves a bad file into quarantine/<typeId> under a random name and returns its entry. A key
     * that fails isRepositoryKey is replaced by a digest of the file name. If the file is already
     * gone, nothing moves but an entry is still returned. The token and the destination name use
     * separate random UUIDs.
     */
    private fun quarantineLocked(path: Path, fallbackKey: String, issue: RepositoryIssueCode): QuarantinedRecord {
        val key = fallbackKey.takeIf { it.isRepositoryKey() }
            ?: Sha256Digest.ofBytes(path.fileName.toString().toByteArray(Charsets.UTF_8)).value
        val token = QuarantineToken("${codec.typeId}:${UUID.randomUUID()}")
        val destination = quarantineDir.resolve("${UUID.randomUUID()}.quarantine")
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.move(path, destination, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(path, destination)
            }
        }
        return QuarantinedRecord(RepositoryRecordKey(key), issue, token, null)
    }

    /**
     * Rechecks the root, records, quarantine and lock directories on every call, so a directory
     * swapped for a link between calls is caught before use.
     */
    private fun prepareDirectories() {
        ensureSafeDirectory(normalizedRoot)
        ensureSafeDirectory(recordsDir)
        ensureSafeDirectory(quarantineDir)
        ensureSafeDirectory(lockPath.parent)
    }

    /**
     * Walks down from the root one segment at a time, creating missing segments and rejecting any
     * that is a link or not a directory. Example: for root/records/<typeId>, root, root/records
     * and root/records/<typeId> are each checked in turn.
     */
    private fun ensureSafeDirectory(path: Path) {
        val normalized = path.toAbsolutePath().normalize()
        require(normalized.startsWith(normalizedRoot)) { "Persistence directory escapes its root" }
        if (!Files.exists(normalizedRoot, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(normalizedRoot)
        requireDirectory(normalizedRoot)
        var current = normalizedRoot
        normalizedRoot.relativize(normalized).forEach { segment ->
            current = current.resolve(segment)
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                try {
                    Files.createDirectory(current)
                } catch (_: FileAlreadyExistsException) {
                    // Created concurrently by someone else; it is re-checked below before use.
                }
            }
            requireDirectory(current)
        }
    }

    private fun requireDirectory(path: Path) {
        if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
            throw IOException("Unsafe persistence directory")
        }
    }

    private fun recordPath(key: String): Path {
        // An invalid key throws IllegalArgumentException, which guarded reports as IO_FAILURE.
        // Only the key's digest appears in the file name.
        require(key.isRepositoryKey()) { "Invalid repository key" }
        return recordsDir.resolve(filenameFor(key))
    }

    private fun filenameFor(key: String): String = "${Sha256Digest.ofBytes(key.toByteArray(Charsets.UTF_8)).value}.wbr"

    /**
     * Runs block under the in-process lock, then under an exclusive FileChannel lock on the lock
     * file, so other processes that lock the same file wait too. The in-process lock comes first
     * because the JVM refuses a second overlapping lock on one file from the same process. Any
     * throwable, including one raised while setting up the locks, ends up in the returned Result.
     */
    private fun <R> guarded(block: () -> R): Result<R> = runCatching {
        processLock.withLock {
            prepareDirectories()
            // A link or non-regular file at the lock path is refused before RandomAccessFile opens
            // or creates it.
            if (Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS) &&
                (
                    Files.isSymbolicLink(lockPath) ||
                    !Files.isRegularFile(lockPath, LinkOption.NOFOLLOW_LINKS)
                )
            ) {
                throw IOException("Unsafe persistence lock")
            }
            RandomAccessFile(lockPath.toFile(), "rw").channel.use { channel ->
                channel.lock().use { block() }
            }
        }
    }

    /**
     * Absent expects no stored record; Revision(n) expects one stored at exactly n.
     */
    private fun RecordExpectation.matches(actualRevision: Long?): Boolean = when (this) {
        RecordExpectation.Absent -> actualRevision == null
        is RecordExpectation.Revision -> actualRevision != null && value == actualRevision
    }

    /**
     * Absent requires a first revision of 0. Revision(n) requires n + 1, and n = Long.MAX_VALUE is
     * refused because n + 1 would overflow.
     */
    private fun RecordExpectation.acceptsNewRevision(newRevision: Long): Boolean = when (this) {
        RecordExpectation.Absent -> newRevision == 0L
        is RecordExpectation.Revision -> value != Long.MAX_VALUE && newRevision == value + 1L
    }

    /**
     * Only SecurityException maps to STORAGE_UNAVAILABLE. Everything else reads as IO_FAILURE,
     * including IllegalArgumentException from require checks.
     */
    private fun Throwable.repositoryIssue(): RepositoryIssueCode = when (this) {
        is SecurityException -> RepositoryIssueCode.STORAGE_UNAVAILABLE
        else -> RepositoryIssueCode.IO_FAILURE
    }

    private companion object {
        val locks = ConcurrentHashMap<String, ReentrantLock>()
        /**
         * A key is 3 to 192 characters: a lowercase letter or digit, then lowercase letters,
         * digits, '.', '_', ':' or '-'. Example: "ab" fails and "ab:1" passes.
         */
        fun String.isRepositoryKey() = matches(Regex("[a-z0-9][a-z0-9._:-]{2,191}"))
        fun sha256(value: ByteArray) = MessageDigest.getInstance("SHA-256").digest(value)
        /**
         * The Nothing return type lets each check end the parse in a single statement.
         */
        fun integrityFailure(reason: String): Nothing =
            throw RecordDecodeException(
                RepositoryIssueCode.INTEGRITY_FAILED,
                IllegalArgumentException(reason),
            )
    }
}
