/*
 * Persists upload and restore operation descriptors, plus manifest bindings for deferred uploads,
 * as small files in one app-private directory whose names are hashes of each record's identity.
 * Writers take a process-wide monitor, then an exclusive file lock per slot. They read any
 * existing record, write a temporary file, flush it, move it into place, flush the directory and
 * read the result back. Readers compare file attributes before and after reading, and report
 * IllegalArgumentException and validation failures as Corrupt and other exceptions as Unavailable.
 * readTask scans the whole directory and checks all files against each other before answering.
 * Top-level helpers supply the length-prefixed text format, kind codes, directory checks and
 * best-effort owner-only permissions.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.PosixFilePermission
import java.text.Normalizer
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.LinkedHashMap
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Marker digest placed in an upload descriptor's manifest field when the real manifest digest is
 * kept in a separate binding file instead.
 */
val DEFERRED_UPLOAD_MANIFEST_SHA256: Sha256Digest = Sha256Digest.EMPTY_CONTENT

/**
 * True only for uploads that carry the marker digest; only such descriptors pass
 * GameArchiveOperationSlot.forDeferredUpload and so can receive a manifest binding.
 */
internal val GameArchiveOperationDescriptor.hasDeferredUploadManifest: Boolean
    get() = kind == GameArchiveOperationKind.UPLOAD &&
        manifestObjectSha256 == DEFERRED_UPLOAD_MANIFEST_SHA256

/**
 * Stable numeric code for each kind, used in the slot hash preimage; toOperationKind is its
 * inverse.
 */
internal val GameArchiveOperationKind.wireValue: Int
    get() = when (this) {
        GameArchiveOperationKind.UPLOAD -> 1
        GameArchiveOperationKind.RESTORE -> 2
    }

/**
 * Any code other than 1 or 2 throws IllegalArgumentException, the exception type that the store's
 * read paths report as Corrupt.
 */
internal fun Int.toOperationKind(): GameArchiveOperationKind =
    when (this) {
        1 -> GameArchiveOperationKind.UPLOAD
        2 -> GameArchiveOperationKind.RESTORE
        else -> throw IllegalArgumentException("Unknown archive operation kind")
    }

/**
 * Writes a 4-byte big-endian byte count followed by the UTF-8 bytes; for example "ab" becomes 00
 * 00 00 02 61 62. An empty or oversized value throws IllegalArgumentException before anything is
 * written.
 */
internal fun DataOutputStream.writeBoundedText(
    value: String,
    maximumBytes: Int,
) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    require(bytes.size in 1..maximumBytes)
    writeInt(bytes.size)
    write(bytes)
}

/**
 * Null is written as the length -1 with no bytes, which cannot collide with a real value because
 * every written value has a length of at least 1.
 */
internal fun DataOutputStream.writeNullableBoundedText(
    value: String?,
    maximumBytes: Int,
) {
    if (value == null) {
        writeInt(-1)
    } else {
        writeBoundedText(value, maximumBytes)
    }
}

/**
 * Reads only the non-null form written by writeBoundedText: a stored length of -1, zero or more
 * than maximumBytes fails the require, and a short stream makes readFully throw EOFException.
 */
internal fun DataInputStream.readBoundedText(maximumBytes: Int): String {
    val size = readInt()
    require(size in 1..maximumBytes)
    val bytes = ByteArray(size).also { readFully(it) }
    return try {
        // A strict decoder rejects invalid byte sequences instead of replacing them with
        // substitution characters, and the failure is rethrown as IllegalArgumentException so
        // callers treat it as corruption.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (failure: CharacterCodingException) {
        throw IllegalArgumentException("Operation descriptor contains invalid UTF-8", failure)
    }
}

/**
 * Validates an identifier. It must not be blank, must take 1 to maximumBytes bytes in UTF-8, must
 * contain no ISO control characters and must already be in NFC form. For example, "e" followed by
 * a combining acute accent fails the NFC check, while the precomposed "é" passes.
 */
internal fun requireBoundedText(label: String, value: String, maximumBytes: Int) {
    require(
        value.isNotBlank() &&
            value.toByteArray(Charsets.UTF_8).size in 1..maximumBytes
    ) { "$label is invalid" }
    require(value.none(Char::isISOControl)) { "$label contains control characters" }
    require(Normalizer.isNormalized(value, Normalizer.Form.NFC)) {
        "$label must be NFC-normalized"
    }
}

/**
 * Reads attributes without following symbolic links, rejects anything but a plain file with
 * IllegalArgumentException, and returns size, modification time and file key. Readers compare two
 * of these snapshots to detect a file that changed during a read. The file key is null where the
 * file system provides none, and a missing path throws an I/O exception instead.
 */
internal fun regularFileIdentity(path: Path): RegularFileIdentity {
    val attributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    require(attributes.isRegularFile && !attributes.isSymbolicLink) {
        "Operation record must be a regular non-symbolic file"
    }
    return RegularFileIdentity(
        sizeBytes = attributes.size(),
        modifiedAtMillis = attributes.lastModifiedTime().toMillis(),
        fileKey = attributes.fileKey()?.toString(),
    )
}

/**
 * Checked without following links, so a symbolic link to a directory is rejected with
 * IllegalArgumentException.
 */
internal fun requireSecureDirectory(path: Path) {
    val attributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    require(attributes.isDirectory && !attributes.isSymbolicLink) {
        "Operation storage must be a real app-private directory"
    }
}

/**
 * Creates the directory only when nothing is at the path, then validates whatever is there, so a
 * file or link already at the path still fails.
 */
internal fun createSecureDirectoryIfMissing(path: Path) {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
        try {
            Files.createDirectory(path)
            applyOwnerOnlyDirectoryPermissionsBestEffort(path)
        } catch (_: FileAlreadyExistsException) {
            // Created concurrently; the existing entry is validated below.
        }
    }
    requireSecureDirectory(path)
}

/**
 * runCatching discards every failure, including UnsupportedOperationException on file systems
 * without POSIX permissions, so callers continue with the default permissions.
 */
internal fun applyOwnerOnlyDirectoryPermissionsBestEffort(path: Path) {
    runCatching {
        Files.setPosixFilePermissions(
            path,
            setOf(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
            ),
        )
    }
}

/**
 * Same best-effort rule as the directory variant, granting read and write to the owner only.
 */
internal fun applyOwnerOnlyFilePermissionsBestEffort(path: Path) {
    runCatching {
        Files.setPosixFilePermissions(
            path,
            setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
        )
    }
}

/**
 * Construction validates the root and creates the store directory, failing with
 * IllegalArgumentException if either is not a real directory.
 */
internal class GameArchiveOperationDescriptorStore(appPrivateRoot: Path) {
    /**
     * Made absolute and normalised once, so every later parent comparison works on lexically
     * normalised absolute paths.
     */
    private val privateRoot = appPrivateRoot.toAbsolutePath().normalize()
    private val directory = privateRoot.resolve("game-archive-operation-descriptors-v1").normalize()

    init {
        // Guards against the subdirectory name resolving outside the root after normalisation.
        require(directory.parent == privateRoot) { "Operation directory escaped app-private storage" }
        requireSecureDirectory(privateRoot)
        createSecureDirectoryIfMissing(directory)
        // Reapplied here because createSecureDirectoryIfMissing sets permissions only when it
        // creates the directory itself.
        applyOwnerOnlyDirectoryPermissionsBestEffort(directory)
    }

    /**
     * Finds the descriptor of a task, whatever its kind or game, by scanning every file in the
     * store. Only the process-wide monitor is held, not any slot file lock.
     */
    suspend fun readTask(taskId: TransferTaskId): GameArchiveOperationDescriptorRead = withContext(Dispatchers.IO) {
        synchronized(PROCESS_LOCK) {
            try {
                requireSecureStoreDirectory()
                readTaskLocked(taskId)
            } catch (_: IllegalArgumentException) {
                GameArchiveOperationDescriptorRead.Corrupt
            } catch (_: Exception) {
                GameArchiveOperationDescriptorRead.Unavailable
            }
        }
    }

    /**
     * Writes descriptor only if its slot has no record yet. The result is Existing when an equal
     * descriptor is already stored, Conflict when a different one is, and Created only after the
     * written file has been read back and compared.
     */
    suspend fun createIfAbsent(
        descriptor: GameArchiveOperationDescriptor,
    ): GameArchiveOperationDescriptorCreate = withContext(Dispatchers.IO) {
        val slot = GameArchiveOperationSlot.forDescriptor(descriptor)
        synchronized(PROCESS_LOCK) {
            try {
                requireSecureStoreDirectory()
                withSlotLock(slot) {
                    // The existing record is checked under the slot lock, so no cooperating writer
                    // can publish between this read and publishLocked.
                    when (val existing = readLocked(slot)) {
                        is GameArchiveOperationDescriptorRead.Found ->
                            if (existing.descriptor == descriptor) {
                                GameArchiveOperationDescriptorCreate.Existing(existing.descriptor)
                            } else {
                                GameArchiveOperationDescriptorCreate.Conflict(existing.descriptor)
                            }
                        GameArchiveOperationDescriptorRead.Corrupt ->
                            GameArchiveOperationDescriptorCreate.Corrupt
                        GameArchiveOperationDescriptorRead.Unavailable ->
                            GameArchiveOperationDescriptorCreate.Unavailable
                        // Missing means no entry exists at the slot path; this is the only case
                        // that writes.
                        GameArchiveOperationDescriptorRead.Missing -> publishLocked(slot, descriptor)
                    }
                }
            } catch (_: IllegalArgumentException) {
                GameArchiveOperationDescriptorCreate.Corrupt
            } catch (_: Exception) {
                GameArchiveOperationDescriptorCreate.Unavailable
            }
        }
    }

    internal suspend fun bindUploadManifestIfAbsent(
        descriptor: GameArchiveOperationDescriptor,
        manifestObjectSha256: Sha256Digest,
    ): GameArchiveUploadManifestBindingCreate = withContext(Dispatchers.IO) {
        // Throws IllegalArgumentException to the caller, outside the try below, if descriptor is
        // not a deferred upload.
        val slot = GameArchiveOperationSlot.forDeferredUpload(descriptor)
        val binding = GameArchiveUploadManifestBinding.create(descriptor, manifestObjectSha256)
        synchronized(PROCESS_LOCK) {
            try {
                requireSecureStoreDirectory()
                withSlotLock(slot) {
                    // A binding is written only next to an already stored, identical descriptor. A
                    // different stored descriptor, or a missing or corrupt one, gives Corrupt, and
                    // only an I/O failure gives Unavailable. The lock and descriptor file used are
                    // those of the upload descriptor itself.
                    val current = when (val published = readLocked(slot)) {
                        is GameArchiveOperationDescriptorRead.Found -> {
                            if (published.descriptor != descriptor) {
                                return@withSlotLock GameArchiveUploadManifestBindingCreate.Corrupt
                            }
                            readUploadManifestBindingLocked(slot, published.descriptor)
                        }
                        GameArchiveOperationDescriptorRead.Unavailable ->
                            return@withSlotLock GameArchiveUploadManifestBindingCreate.Unavailable
                        else -> return@withSlotLock GameArchiveUploadManifestBindingCreate.Corrupt
                    }
                    // Same Existing, Conflict and Created rules as createIfAbsent, applied to the
                    // binding file.
                    when (current) {
                        is GameArchiveUploadManifestBindingRead.Found ->
                            if (current.binding == binding) {
                                GameArchiveUploadManifestBindingCreate.Existing(current.binding)
                            } else {
                                GameArchiveUploadManifestBindingCreate.Conflict(current.binding)
                            }
                        GameArchiveUploadManifestBindingRead.Corrupt ->
                            GameArchiveUploadManifestBindingCreate.Corrupt
                        GameArchiveUploadManifestBindingRead.Unavailable ->
                            GameArchiveUploadManifestBindingCreate.Unavailable
                        GameArchiveUploadManifestBindingRead.Missing ->
                            publishUploadManifestBindingLocked(slot, descriptor, binding)
                    }
                }
            } catch (_: IllegalArgumentException) {
                GameArchiveUploadManifestBindingCreate.Corrupt
            } catch (_: Exception) {
                GameArchiveUploadManifestBindingCreate.Unavailable
            }
        }
    }

    /**
     * Builds a consistent view of the whole store before answering. Every entry must sit directly
     * inside the directory and match one of four name patterns. Descriptors must sit at the path
     * their own content hashes to, upload task ids must be unique, the requested task id may
     * appear in at most one descriptor, and every binding must belong to a stored upload it
     * matches. Any violation anywhere returns Corrupt, even when the requested descriptor is
     * intact; Missing comes only after a clean scan.
     */
    private fun readTaskLocked(taskId: TransferTaskId): GameArchiveOperationDescriptorRead {
        var found: GameArchiveOperationDescriptor? = null
        val uploads = LinkedHashMap<TransferTaskId, GameArchiveOperationDescriptor>()
        val uploadBindings = LinkedHashMap<TransferTaskId, GameArchiveUploadManifestBinding>()
        var entryCount = 0
        Files.newDirectoryStream(directory).use { entries ->
            for (entry in entries) {
                // Caps the scan at 8192 entries: the 8193rd entry makes the whole store Corrupt
                // instead of letting an unbounded directory be read.
                if (++entryCount > 8192) {
                    return GameArchiveOperationDescriptorRead.Corrupt
                }
                val path = entry.toAbsolutePath().normalize()
                // Rejects entries whose normalised path leaves the directory.
                if (path.parent != directory) {
                    return GameArchiveOperationDescriptorRead.Corrupt
                }
                val name = path.fileName.toString()
                when {
                    OPERATION_FILE_NAME.matches(name) -> {
                        val read = readDescriptorPathLocked(path)
                        if (read !is GameArchiveOperationDescriptorRead.Found) return read
                        val slot = GameArchiveOperationSlot.forDescriptor(read.descriptor)
                        // Recomputing the path from the decoded content catches a valid record
                        // copied or renamed into another slot's file.
                        if (descriptorPath(slot) != path) return GameArchiveOperationDescriptorRead.Corrupt
                        // put returns the previous value, so a second upload with the same task
                        // id, even for another game, is Corrupt.
                        if (read.descriptor.kind == GameArchiveOperationKind.UPLOAD &&
                            uploads.put(read.descriptor.taskId, read.descriptor) != null
                        ) return GameArchiveOperationDescriptorRead.Corrupt
                        // Restores are matched by task id as well, so two descriptors of any kind
                        // sharing the requested id make the answer ambiguous and Corrupt.
                        if (read.descriptor.taskId == taskId) {
                            if (found != null) return GameArchiveOperationDescriptorRead.Corrupt
                            found = read.descriptor
                        }
                    }

                    // Binding read failures pass through as Unavailable or Corrupt. A readable
                    // binding must sit at its derived path and be the only binding for its task
                    // id.
                    UPLOAD_MANIFEST_BINDING_FILE_NAME.matches(name) -> {
                        val read = readUploadManifestBindingPathLocked(path)
                        if (read is GameArchiveUploadManifestBindingRead.Found) {
                            val pathSlot = uploadManifestBindingPath(read.binding)
                            if (pathSlot != path ||
                                uploadBindings.put(read.binding.taskId, read.binding) != null
                            ) return GameArchiveOperationDescriptorRead.Corrupt
                        } else {
                            return if (read == GameArchiveUploadManifestBindingRead.Unavailable) {
                                GameArchiveOperationDescriptorRead.Unavailable
                            } else {
                                GameArchiveOperationDescriptorRead.Corrupt
                            }
                        }
                    }

                    // Lock files are accepted only as empty regular files; withSlotLock opens them
                    // but never writes to them.
                    LOCK_FILE_NAME.matches(name) -> {
                        val identity = try {
                            regularFileIdentity(path)
                        } catch (_: IllegalArgumentException) {
                            return GameArchiveOperationDescriptorRead.Corrupt
                        }
                        if (identity.sizeBytes != 0L) {
                            return GameArchiveOperationDescriptorRead.Corrupt
                        }
                    }

                    // Temporary files left by an interrupted publish are tolerated, but only as
                    // regular files no larger than the biggest valid record.
                    TEMPORARY_FILE_NAME.matches(name) -> {
                        val identity = try {
                            regularFileIdentity(path)
                        } catch (_: IllegalArgumentException) {
                            return GameArchiveOperationDescriptorRead.Corrupt
                        }
                        if (identity.sizeBytes > MAX_STORE_ENVELOPE_BYTES) {
                            return GameArchiveOperationDescriptorRead.Corrupt
                        }
                    }

                    else -> return GameArchiveOperationDescriptorRead.Corrupt
                }
            }
        }
        // Checked after the scan because a binding may be listed before its descriptor. Each
        // binding needs an upload descriptor with the same task id that it matches. The return
        // inside forEach exits readTaskLocked, because forEach is inline.
        uploadBindings.forEach { (uploadTaskId, binding) ->
            val descriptor = uploads[uploadTaskId] ?: return GameArchiveOperationDescriptorRead.Corrupt
            if (!binding.matches(descriptor)) return GameArchiveOperationDescriptorRead.Corrupt
        }
        val descriptor = found ?: return GameArchiveOperationDescriptorRead.Missing
        return GameArchiveOperationDescriptorRead.Found(descriptor)
    }

    /**
     * Publishes descriptor into an empty slot; the caller must hold the slot lock and have seen
     * Missing.
     */
    private fun publishLocked(
        slot: GameArchiveOperationSlot,
        descriptor: GameArchiveOperationDescriptor,
    ): GameArchiveOperationDescriptorCreate {
        val destination = descriptorPath(slot)
        // A random UUID keeps temporary names unique, and the leading dot and UUID shape match
        // TEMPORARY_FILE_NAME, so readTask tolerates leftovers.
        val temporary = directory.resolve(".${slot.fileStem}.${UUID.randomUUID()}.tmp").normalize()
        require(temporary.parent == directory)
        return try {
            // The file is fully written and flushed before it receives its final name.
            writeEnvelope(temporary, GameArchiveOperationDescriptorCodec.encode(descriptor))
            try {
                // Checks again that the temporary path is still a plain file before it is moved.
                regularFileIdentity(temporary)
                publishTemporaryLocked(temporary, destination)
            } catch (_: FileAlreadyExistsException) {
                // The slot was filled after the earlier Missing read, so the stored record decides
                // between Existing and Conflict; finally still removes the temporary file.
                return existingCreateResult(slot, descriptor)
            }
            // Flushes the directory so the rename itself reaches storage. If this throws, the
            // result is Unavailable although the file is already in place, and a later
            // createIfAbsent with the same descriptor then gets Existing.
            forcePublishedDirectory()
            // Reading back confirms the published bytes decode to the same descriptor; a record
            // that is Missing right after publishing counts as Unavailable.
            when (val published = readLocked(slot)) {
                is GameArchiveOperationDescriptorRead.Found ->
                    if (published.descriptor == descriptor) {
                        GameArchiveOperationDescriptorCreate.Created(published.descriptor)
                    } else {
                        GameArchiveOperationDescriptorCreate.Conflict(published.descriptor)
                    }
                GameArchiveOperationDescriptorRead.Corrupt ->
                    GameArchiveOperationDescriptorCreate.Corrupt
                GameArchiveOperationDescriptorRead.Missing,
                GameArchiveOperationDescriptorRead.Unavailable ->
                    GameArchiveOperationDescriptorCreate.Unavailable
            }
        } catch (_: IllegalArgumentException) {
            GameArchiveOperationDescriptorCreate.Corrupt
        } catch (_: Exception) {
            GameArchiveOperationDescriptorCreate.Unavailable
        } finally {
            // After a successful move the temporary path no longer exists, so this only cleans up
            // failed attempts; its errors are ignored so they cannot replace the result.
            runCatching { Files.deleteIfExists(temporary) }
        }
    }

    /**
     * Same publish sequence as publishLocked, for a binding file at the path derived from game and
     * task ids; descriptor is used only to read the result back.
     */
    private fun publishUploadManifestBindingLocked(
        slot: GameArchiveOperationSlot,
        descriptor: GameArchiveOperationDescriptor,
        binding: GameArchiveUploadManifestBinding,
    ): GameArchiveUploadManifestBindingCreate {
        val destination = uploadManifestBindingPath(binding)
        val temporary = directory.resolve(".${slot.fileStem}.${UUID.randomUUID()}.tmp").normalize()
        require(temporary.parent == directory)
        return try {
            writeEnvelope(temporary, GameArchiveUploadManifestBindingCodec.encode(binding))
            try {
                regularFileIdentity(temporary)
                publishTemporaryLocked(temporary, destination)
            } catch (_: FileAlreadyExistsException) {
                return existingUploadManifestBindingCreateResult(slot, descriptor, binding)
            }
            forcePublishedDirectory()
            when (val published = readUploadManifestBindingLocked(slot, descriptor)) {
                is GameArchiveUploadManifestBindingRead.Found ->
                    if (published.binding == binding) {
                        GameArchiveUploadManifestBindingCreate.Created(published.binding)
                    } else {
                        GameArchiveUploadManifestBindingCreate.Conflict(published.binding)
                    }
                GameArchiveUploadManifestBindingRead.Corrupt ->
                    GameArchiveUploadManifestBindingCreate.Corrupt
                GameArchiveUploadManifestBindingRead.Missing,
                GameArchiveUploadManifestBindingRead.Unavailable ->
                    GameArchiveUploadManifestBindingCreate.Unavailable
            }
        } catch (_: IllegalArgumentException) {
            GameArchiveUploadManifestBindingCreate.Corrupt
        } catch (_: Exception) {
            GameArchiveUploadManifestBindingCreate.Unavailable
        } finally {
            runCatching { Files.deleteIfExists(temporary) }
        }
    }

    /**
     * Settles a lost race during publish by reading what is now stored; Missing and Unavailable
     * both become Unavailable.
     */
    private fun existingCreateResult(
        slot: GameArchiveOperationSlot,
        descriptor: GameArchiveOperationDescriptor,
    ): GameArchiveOperationDescriptorCreate = when (val existing = readLocked(slot)) {
        is GameArchiveOperationDescriptorRead.Found ->
            if (existing.descriptor == descriptor) GameArchiveOperationDescriptorCreate.Existing(existing.descriptor)
            else GameArchiveOperationDescriptorCreate.Conflict(existing.descriptor)
        GameArchiveOperationDescriptorRead.Corrupt -> GameArchiveOperationDescriptorCreate.Corrupt
        else -> GameArchiveOperationDescriptorCreate.Unavailable
    }

    /**
     * Binding counterpart of existingCreateResult, comparing whole bindings for equality.
     */
    private fun existingUploadManifestBindingCreateResult(
        slot: GameArchiveOperationSlot,
        descriptor: GameArchiveOperationDescriptor,
        binding: GameArchiveUploadManifestBinding,
    ): GameArchiveUploadManifestBindingCreate = when (val existing =
        readUploadManifestBindingLocked(slot, descriptor)) {
        is GameArchiveUploadManifestBindingRead.Found ->
            if (existing.binding == binding) GameArchiveUploadManifestBindingCreate.Existing(existing.binding)
            else GameArchiveUploadManifestBindingCreate.Conflict(existing.binding)
        GameArchiveUploadManifestBindingRead.Corrupt -> GameArchiveUploadManifestBindingCreate.Corrupt
        else -> GameArchiveUploadManifestBindingCreate.Unavailable
    }

    /**
     * Reads the record at the slot's path and accepts it only if the decoded descriptor belongs to
     * this slot and hashes back to the same file name.
     */
    private fun readLocked(slot: GameArchiveOperationSlot): GameArchiveOperationDescriptorRead {
        val path = descriptorPath(slot)
        // Checked without following links, so a dangling symbolic link counts as present and is
        // then reported as Corrupt by regularFileIdentity.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return GameArchiveOperationDescriptorRead.Missing
        }
        val read = readDescriptorPathLocked(path)
        if (read !is GameArchiveOperationDescriptorRead.Found) return read
        return if (slot.matches(read.descriptor) &&
            descriptorPath(GameArchiveOperationSlot.forDescriptor(read.descriptor)) == path
        ) {
            read
        } else {
            GameArchiveOperationDescriptorRead.Corrupt
        }
    }

    /**
     * Finds the binding from the descriptor's game and task ids, and accepts it only if it matches
     * descriptor and its own ids lead back to the same path.
     */
    private fun readUploadManifestBindingLocked(
        slot: GameArchiveOperationSlot,
        descriptor: GameArchiveOperationDescriptor,
    ): GameArchiveUploadManifestBindingRead {
        // The IllegalArgumentException raised when slot and descriptor disagree ends as Corrupt in
        // the public callers.
        require(slot.matches(descriptor))
        val path = uploadManifestBindingPath(descriptor.gameId, descriptor.taskId)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return GameArchiveUploadManifestBindingRead.Missing
        }
        val read = readUploadManifestBindingPathLocked(path)
        if (read !is GameArchiveUploadManifestBindingRead.Found) return read
        return if (read.binding.matches(descriptor) && uploadManifestBindingPath(read.binding) == path) {
            read
        } else {
            GameArchiveUploadManifestBindingRead.Corrupt
        }
    }

    /**
     * Takes a snapshot, checks the size, reads exactly that many bytes, takes a second snapshot,
     * then decodes. Validation failures, a length mismatch and EOFException are Corrupt; other
     * exceptions, such as a missing file or a permission error, are Unavailable.
     */
    private fun readDescriptorPathLocked(path: Path): GameArchiveOperationDescriptorRead {
        val before = try {
            regularFileIdentity(path)
        } catch (_: IllegalArgumentException) {
            return GameArchiveOperationDescriptorRead.Corrupt
        } catch (_: Exception) {
            return GameArchiveOperationDescriptorRead.Unavailable
        }
        // Bounding the size before allocating rejects an empty or oversized file without reading
        // it; the same limit feeds MAX_STORE_ENVELOPE_BYTES.
        if (before.sizeBytes !in 1L..16428L) {
            return GameArchiveOperationDescriptorRead.Corrupt
        }
        return try {
            // After the range check the size fits in an Int, so the conversion cannot truncate.
            val envelope = readExactly(path, before.sizeBytes.toInt())
                ?: return GameArchiveOperationDescriptorRead.Corrupt
            val after = regularFileIdentity(path)
            // Any change in size, modification time or file key between the two snapshots means
            // the file was rewritten or replaced during the read.
            if (before != after) return GameArchiveOperationDescriptorRead.Corrupt
            GameArchiveOperationDescriptorRead.Found(
                GameArchiveOperationDescriptorCodec.decode(envelope),
            )
        } catch (_: IllegalArgumentException) {
            GameArchiveOperationDescriptorRead.Corrupt
        } catch (_: EOFException) {
            GameArchiveOperationDescriptorRead.Corrupt
        } catch (_: Exception) {
            GameArchiveOperationDescriptorRead.Unavailable
        }
    }

    /**
     * Same read sequence as readDescriptorPathLocked, with an upper bound of 556 bytes for binding
     * files.
     */
    private fun readUploadManifestBindingPathLocked(
        path: Path,
    ): GameArchiveUploadManifestBindingRead {
        val before = try {
            regularFileIdentity(path)
        } catch (_: IllegalArgumentException) {
            return GameArchiveUploadManifestBindingRead.Corrupt
        } catch (_: Exception) {
            return GameArchiveUploadManifestBindingRead.Unavailable
        }
        if (before.sizeBytes !in 1L..556L) {
            return GameArchiveUploadManifestBindingRead.Corrupt
        }
        return try {
            val envelope = readExactly(path, before.sizeBytes.toInt())
                ?: return GameArchiveUploadManifestBindingRead.Corrupt
            val after = regularFileIdentity(path)
            if (before != after) return GameArchiveUploadManifestBindingRead.Corrupt
            GameArchiveUploadManifestBindingRead.Found(
                GameArchiveUploadManifestBindingCodec.decode(envelope),
            )
        } catch (_: IllegalArgumentException) {
            GameArchiveUploadManifestBindingRead.Corrupt
        } catch (_: EOFException) {
            GameArchiveUploadManifestBindingRead.Corrupt
        } catch (_: Exception) {
            GameArchiveUploadManifestBindingRead.Unavailable
        }
    }

    // Returns null when the file is shorter or longer than the expected size.
    private fun readExactly(path: Path, size: Int): ByteArray? {
        val bytes = ByteArray(size)
        FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val buffer = ByteBuffer.wrap(bytes)
            // FileChannel.read may return fewer bytes than requested, so reading loops until the
            // buffer is full.
            while (buffer.hasRemaining()) {
                val read = channel.read(buffer)
                if (read < 0) return null
            }
            // Probing for one more byte detects a file that grew after its size was taken; any
            // result other than -1 means data remained.
            if (channel.read(ByteBuffer.allocate(1)) >= 0) return null
        }
        return bytes
    }

    /**
     * Runs block while holding an exclusive OS file lock on the slot's lock file, which serialises
     * writers of the same slot across processes. Within this process PROCESS_LOCK already
     * serialises callers, which also keeps one JVM from requesting an overlapping lock twice and
     * getting OverlappingFileLockException.
     */
    private fun <T> withSlotLock(slot: GameArchiveOperationSlot, block: () -> T): T {
        val lockPath = directory.resolve(".${slot.fileStem}.lock").normalize()
        require(lockPath.parent == directory)
        // The lock file is created once and kept. Concurrent creation is tolerated, and the
        // directory flush is best-effort because the lock file carries no data.
        if (!Files.exists(lockPath, LinkOption.NOFOLLOW_LINKS)) {
            try {
                Files.createFile(lockPath)
                applyOwnerOnlyFilePermissionsBestEffort(lockPath)
                forceDirectoryBestEffort()
            } catch (_: FileAlreadyExistsException) {
                // Another owner created the slot lock; the later open is the authority.
            }
        }
        // Refuses to lock through a symbolic link or a non-file that has replaced the lock path.
        regularFileIdentity(lockPath)
        // lock() blocks until the lock is granted; use releases it and closes the channel even if
        // block throws.
        return FileChannel.open(
            lockPath,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            channel.lock().use { block() }
        }
    }

    /**
     * Record path "<fileStem>.operation", for example "restore-", then the digest, then
     * ".operation", which matches OPERATION_FILE_NAME.
     */
    private fun descriptorPath(slot: GameArchiveOperationSlot): Path =
        directory.resolve("${slot.fileStem}.operation").normalize().also {
            require(it.parent == directory)
        }

    private fun uploadManifestBindingPath(binding: GameArchiveUploadManifestBinding): Path =
        uploadManifestBindingPath(binding.gameId, binding.taskId)

    /**
     * Binding paths depend only on game id and task id, hashed with format tag 1 in the same
     * length-prefixed encoding as slot stems; the different tag and the "upload-manifest-" prefix
     * keep them apart from descriptor files.
     */
    private fun uploadManifestBindingPath(gameId: GameId, taskId: TransferTaskId): Path {
        val slotPreimage = ByteArrayOutputStream().use { stored ->
            DataOutputStream(stored).use { output ->
                output.writeInt(1)
                output.writeBoundedText(gameId.value, 64)
                output.writeBoundedText(taskId.value, 128)
            }
            stored.toByteArray()
        }
        val slotDigest = Sha256Digest.ofBytes(slotPreimage)
        return directory.resolve("upload-manifest-${slotDigest.value}.manifest-binding")
            .normalize()
            .also { require(it.parent == directory) }
    }

    /**
     * Run again before each operation because the directories may have been replaced since
     * construction.
     */
    private fun requireSecureStoreDirectory() {
        requireSecureDirectory(privateRoot)
        requireSecureDirectory(directory)
        require(directory.parent == privateRoot)
    }

    /**
     * Used for the lock-file directory entry, where a failed flush does not put a stored record at
     * risk.
     */
    private fun forceDirectoryBestEffort() {
        runCatching { forcePublishedDirectory() }
    }

    /**
     * CREATE_NEW makes the write fail, instead of overwriting, if anything already uses the name,
     * and force(true) flushes content and metadata before the caller renames the file.
     */
    private fun writeEnvelope(temporary: Path, envelope: ByteArray) {
        FileChannel.open(
            temporary,
            StandardOpenOption.CREATE_NEW,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        ).use { channel ->
            applyOwnerOnlyFilePermissionsBestEffort(temporary)
            val buffer = ByteBuffer.wrap(envelope)
            while (buffer.hasRemaining()) channel.write(buffer)
            channel.force(true)
        }
    }

    /**
     * Raises FileAlreadyExistsException itself when the destination exists, because whether an
     * atomic move replaces an existing target depends on the platform. The slot lock keeps
     * cooperating writers from filling the slot between the check and the move. The fallback move
     * passes no REPLACE_EXISTING option, so it also fails on an existing target.
     */
    private fun publishTemporaryLocked(temporary: Path, destination: Path) {
        require(temporary.parent == directory && destination.parent == directory)
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            throw FileAlreadyExistsException(destination.toString())
        }
        try {
            Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(temporary, destination)
        }
    }

    /**
     * Opens the directory itself and forces it, so the entry created by the rename is flushed to
     * storage; where the platform refuses this, the exception reaches the caller.
     */
    private fun forcePublishedDirectory() {
        FileChannel.open(
            directory,
            StandardOpenOption.READ,
            LinkOption.NOFOLLOW_LINKS,
        ).use { it.force(true) }
    }

    private companion object {
        /**
         * Name patterns accepted by readTask; the descriptor and lock patterns accept only the
         * upload and restore prefixes that fileStem produces.
         */
        private val OPERATION_FILE_NAME = Regex(
            "(?:upload|restore)-[0-9a-f]{64}\\.operation",
        )
        private val UPLOAD_MANIFEST_BINDING_FILE_NAME = Regex(
            "upload-manifest-[0-9a-f]{64}\\.manifest-binding",
        )
        private val LOCK_FILE_NAME = Regex("\\.(?:upload|restore)-[0-9a-f]{64}\\.lock")
        /**
         * A temporary name is a dot, the slot stem, a dot, a lowercase UUID string and ".tmp", as
         * built in both publish methods; binding temporaries use the upload slot's stem.
         */
        private val TEMPORARY_FILE_NAME = Regex(
            "\\.(?:upload|restore)-[0-9a-f]{64}\\.[0-9a-f]{8}-[0-9a-f]{4}-" +
                "[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\.tmp",
        )
        /**
         * Evaluates to 16428, the larger of the descriptor and binding size limits, and bounds
         * leftover temporary files of either kind.
         */
        private val MAX_STORE_ENVELOPE_BYTES = max(16428, 556)
        /**
         * Lives in the companion object, so every store instance in the process shares it; all
         * public operations hold it for their whole run.
         */
        val PROCESS_LOCK = Any()
    }
}
