/*
 * Publishes a set of staged downloaded save files into an app-private target tree and records a
 * journal that rollback and recovery rely on. publish first validates every staged file and
 * target, then durably initializes the journal through OssSavePublishJournal. Next it copies each
 * staged file to a sibling temporary. For each target it then moves any original to a sibling
 * backup and moves the temporary into place, and finally marks and finishes the journal. The
 * top-level helpers identify files by size, SHA-256 and unchanged attributes, and never follow
 * symbolic links. The checkpoint callback runs after each durable step, and the journal receives
 * the same atomicMove function.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.save.restore.SaveRestorePathBinding
import dev.obnofen.data.save.restore.SaveRestorePathBindingResult
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Delegates to Files.move with ATOMIC_MOVE only; on a file store that cannot move atomically this
 * throws AtomicMoveNotSupportedException, which publish maps to ATOMIC_MOVE_UNAVAILABLE.
 */
internal fun atomicMoveWithoutReplacement(
    source: Path,
    destination: Path,
) {
    Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE)
}

/**
 * Returns true only for a regular, non-link file of exactly size bytes whose SHA-256 equals
 * expected and whose attributes are unchanged after hashing; any exception yields false instead of
 * propagating.
 */
fun Path.verifiedRegularFile(
    size: Long,
    expected: Sha256Digest,
): Boolean =
    try {
        val before = attributes()
        if (
            !before.isRegularFile ||
            before.isSymbolicLink ||
            before.size() != size
        ) {
            false
        } else {
            val digest = MessageDigest.getInstance("SHA-256")
            val readCompletely =
                FileChannel.open(this, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                    val buffer = ByteBuffer.allocate(256 * 1024)
                    while (true) {
                        buffer.clear()
                        val read = channel.read(buffer)
                        if (read < 0) {
                            break
                        }
                        // A zero-length read is treated as an incomplete read.
                        if (read == 0) {
                            return@use false
                        }
                        digest.update(buffer.array(), 0, read)
                    }
                    true
                }
            if (!readCompletely) {
                false
            } else {
                // Re-reading attributes after hashing catches a file that was rewritten or swapped
                // while it was being read.
                val after = attributes()
                sameIdentity(before, after) &&
                    Sha256Digest.parse(lowerHex(digest.digest())) == expected
            }
        }
    } catch (_: Exception) {
        false
    }

/**
 * Classifies a destination before it is overwritten: Missing when nothing exists at the path,
 * Found with size and SHA-256 for a regular non-link file that stayed unchanged while hashed, and
 * Unsafe for anything else, including a zero-length read or any exception.
 */
internal fun Path.readStableIdentity(): ExistingFileIdentity {
    // The existence check does not follow links, so a dangling symbolic link counts as present and
    // then becomes Unsafe rather than Missing.
    if (!Files.exists(this, LinkOption.NOFOLLOW_LINKS)) {
        return ExistingFileIdentity.Missing
    }
    return try {
        val before = attributes()
        if (!before.isRegularFile || before.isSymbolicLink) {
            ExistingFileIdentity.Unsafe
        } else {
            val digest = MessageDigest.getInstance("SHA-256")
            val readCompletely =
                FileChannel.open(this, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                    val buffer = ByteBuffer.allocate(256 * 1024)
                    while (true) {
                        buffer.clear()
                        val read = channel.read(buffer)
                        if (read < 0) break
                        if (read == 0) return@use false
                        digest.update(buffer.array(), 0, read)
                    }
                    true
                }
            if (!readCompletely) {
                ExistingFileIdentity.Unsafe
            } else {
                val after = attributes()
                if (!sameIdentity(before, after)) {
                    ExistingFileIdentity.Unsafe
                } else {
                    ExistingFileIdentity.Found(
                        OssSaveFileIdentity(
                            before.size(),
                            Sha256Digest.parse(lowerHex(digest.digest())),
                        ),
                    )
                }
            }
        }
    } catch (_: Exception) {
        ExistingFileIdentity.Unsafe
    }
}

/**
 * True only for a real directory; a symbolic link to a directory, a missing path or an unreadable
 * one gives false.
 */
internal fun Path.directory(): Boolean =
    try {
        val attributes = attributes()
        attributes.isDirectory && !attributes.isSymbolicLink
    } catch (_: Exception) {
        false
    }

private fun Path.attributes(): BasicFileAttributes =
    Files.readAttributes(this, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)

/**
 * Two snapshots match when size, modification time and file key agree; keys are compared as
 * strings and two null keys count as equal, so where no file key is available only size and time
 * are compared.
 */
private fun sameIdentity(
    first: BasicFileAttributes,
    second: BasicFileAttributes,
): Boolean =
    first.size() == second.size() &&
        first.lastModifiedTime() == second.lastModifiedTime() &&
        first.fileKey()?.toString() == second.fileKey()?.toString()

/**
 * Masks each byte to 0..255 and pads it to two lowercase hex digits, so byte -1 becomes ff and
 * byte 10 becomes 0a.
 */
internal fun lowerHex(bytes: ByteArray): String = bytes.joinToString("") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }

/**
 * atomicMove and checkpoint are replaceable hooks; checkpoint receives a marker after each durable
 * step of publish and does nothing by default.
 */
internal class OssSaveAtomicPublisher(
    privateStorageRoot: Path,
    targetFilesRoot: Path,
    private val atomicMove: (Path, Path) -> Unit = ::atomicMoveWithoutReplacement,
    private val checkpoint: (OssSavePublishCheckpoint) -> Unit = {},
) {
    // The normalized absolute root lets the startsWith containment checks in publish compare
    // dot-free paths.
    private val targetFilesRoot = targetFilesRoot.toAbsolutePath().normalize()
    private val journal = OssSavePublishJournal(privateStorageRoot.toAbsolutePath().normalize(), this.targetFilesRoot, atomicMove)

    // Both delegate to the journal; publish also calls recoverAll itself and stops when it returns
    // BLOCKED.
    fun hasPendingRecovery(): Boolean = journal.hasPending()
    fun recoverPending(): OssSavePublishRecovery = journal.recoverAll()

    // Failures inside the main try block become Rejected with a failure reason, while cancellation
    // is rethrown after rolling back any journaled binding.
    suspend fun publish(
        profile: ServerVerifiedSaveProfileBinding,
        download: AppPrivateManifestBoundOssDownload,
        lease: SaveOperationLease,
    ): OssSavePublishResult = withContext(Dispatchers.IO) {
        if (!lease.isActive) return@withContext OssSavePublishResult.Rejected(OssSavePublishFailure.DESTINATION_UNSAFE)
        // The download must belong to the same vault, game and profile revision as the
        // server-verified profile.
        if (profile.vaultId != download.vaultId || profile.gameId != download.gameId || download.profileRevision != profile.profileRevision) {
            return@withContext OssSavePublishResult.Rejected(OssSavePublishFailure.MANIFEST_PROFILE_MISMATCH)
        }
        val downloads = download.files
        val binding = SaveRestorePathBinding.bind(profile.plans, downloads.map { it.file.relativePath })
        if (binding !is SaveRestorePathBindingResult.Bound) {
            return@withContext OssSavePublishResult.Rejected(OssSavePublishFailure.MANIFEST_PATH_REJECTED)
        }
        // Duplicate relative paths collapse in this map: for example, three downloads sharing two
        // paths give a map of size 2 against a list of 3 and are rejected. The binding must also
        // yield one path per download.
        val downloadsByRelative = downloads.associateBy { it.file.relativePath }
        if (downloadsByRelative.size != downloads.size || binding.paths.size != downloads.size) {
            return@withContext OssSavePublishResult.Rejected(OssSavePublishFailure.MANIFEST_PATH_REJECTED)
        }
        // State left by an earlier run is recovered first; a BLOCKED recovery stops this publish
        // before any file is touched.
        if (journal.recoverAll() == OssSavePublishRecovery.BLOCKED) return@withContext OssSavePublishResult.Rejected(OssSavePublishFailure.ROLLBACK_FAILED)
        val safeId = ossSavePublishOperationId(download.snapshotId, download.manifestSha256)
        val entries = mutableListOf<OssSavePublishEntry>()
        // Stays null until the journal is durably initialized, so a failure before then rolls back
        // nothing and only removes created directories.
        var currentBinding: OssSavePublishBinding? = null
        val createdDirectories = mutableListOf<Path>()
        // Each labelled check sets primaryFailure just before throwing, so the generic catch
        // reports that reason; unlabelled exceptions, such as an IOException or a failed lease
        // check, report LOCAL_IO.
        var primaryFailure = OssSavePublishFailure.LOCAL_IO
        try {
            // Validate every target and plan its temporary and backup artifacts before touching anything.
            binding.paths.forEachIndexed { index, target ->
                check(lease.isActive)
                val stored = downloadsByRelative.getValue(target.relativePath).stagedObject
                // The staged file is re-verified because it is copied later; a mismatch aborts
                // before any destination changes.
                if (!stored.privateFile.verifiedRegularFile(stored.sizeBytes, stored.sha256)) {
                    primaryFailure = OssSavePublishFailure.STAGED_OBJECT_INVALID
                    error("Staged object identity changed")
                }
                // startsWith compares whole path segments, so /data/files2 is not treated as lying
                // under /data/files.
                if (!target.allowedRoot.startsWith(targetFilesRoot) || !target.destinationPath.startsWith(targetFilesRoot)) {
                    primaryFailure = OssSavePublishFailure.DESTINATION_UNSAFE
                    error("Destination is outside the app-private runtime tree")
                }
                // Missing parent directories are created before the journal exists and are
                // recorded so a later failure can delete them.
                ensureSafeParent(target.allowedRoot, target.destinationPath.parent, createdDirectories)
                val originalIdentity = when (val original = target.destinationPath.readStableIdentity()) {
                    ExistingFileIdentity.Missing -> null
                    is ExistingFileIdentity.Found -> original.identity
                    ExistingFileIdentity.Unsafe -> {
                        primaryFailure = OssSavePublishFailure.DESTINATION_UNSAFE
                        error("Destination is not a stable regular file")
                    }
                }
                // Temporary and backup files sit beside the destination so every later move stays
                // in one directory; the parent checks reject any artifact name that normalizes
                // elsewhere, and existing artifacts are never reused.
                val temporary = target.destinationPath.parent.resolve(artifactName(safeId, index, "new")).normalize()
                val backup = target.destinationPath.parent.resolve(artifactName(safeId, index, "old")).normalize()
                if (temporary.parent != target.destinationPath.parent || backup.parent != target.destinationPath.parent ||
                    Files.exists(temporary, LinkOption.NOFOLLOW_LINKS) || Files.exists(backup, LinkOption.NOFOLLOW_LINKS)
                ) {
                    primaryFailure = OssSavePublishFailure.DESTINATION_UNSAFE
                    error("Restore staging path is unsafe")
                }
                entries += OssSavePublishEntry(
                    index,
                    target.destinationPath,
                    temporary,
                    backup,
                    OssSaveFileIdentity(stored.sizeBytes, stored.sha256),
                    originalIdentity,
                )
            }
            // The binding only becomes eligible for rollback once the journal has been persisted.
            OssSavePublishBinding(safeId, download.snapshotId, download.manifestSha256, entries.toList()).also {
                if (!journal.initialize(it)) {
                    primaryFailure = OssSavePublishFailure.LOCAL_IO
                    error("Could not persist restore journal")
                }
            }.also {
                currentBinding = it
                checkpoint(OssSavePublishCheckpoint(OssSavePublishCheckpointKind.JOURNAL_DURABLE))
            }
            // Staging phase: each replacement is copied to its temporary and verified before any
            // destination is moved.
            entries.forEach { entry ->
                check(lease.isActive)
                val stored = downloadsByRelative.getValue(binding.paths[entry.index].relativePath).stagedObject
                stored.privateFile.copyVerified(entry.temporary, stored.sizeBytes, stored.sha256)
                forceDirectory(entry.temporary.parent)
                checkpoint(OssSavePublishCheckpoint(OssSavePublishCheckpointKind.TEMPORARY_DURABLE, entry.index))
            }
            // Commit: move any original aside, then move the verified replacement into place.
            entries.forEach { entry ->
                check(lease.isActive)
                // An original captured during validation must still match its size and hash before
                // it is moved to the backup path; otherwise it changed since planning and the
                // commit stops.
                entry.original?.let { original ->
                    if (!entry.destination.hasIdentity(original)) {
                        primaryFailure = OssSavePublishFailure.DESTINATION_UNSAFE
                        error("Destination changed before commit")
                    }
                    entry.destination.move(entry.backup)
                    forceDirectory(entry.destination.parent)
                    checkpoint(OssSavePublishCheckpoint(OssSavePublishCheckpointKind.ORIGINAL_MOVED, entry.index))
                } ?: run {
                    // When no original existed, a file that has appeared since planning is not
                    // overwritten.
                    if (Files.exists(entry.destination, LinkOption.NOFOLLOW_LINKS)) {
                        primaryFailure = OssSavePublishFailure.DESTINATION_UNSAFE
                        error("A missing destination appeared before commit")
                    }
                }
                entry.temporary.move(entry.destination)
                forceDirectory(entry.destination.parent)
                // The replacement is checked again after the move; a mismatch fails with
                // STAGED_OBJECT_INVALID and the journaled binding is rolled back.
                if (!entry.destination.hasIdentity(entry.replacement)) {
                    primaryFailure = OssSavePublishFailure.STAGED_OBJECT_INVALID
                    error("Committed replacement identity changed")
                }
                checkpoint(OssSavePublishCheckpoint(OssSavePublishCheckpointKind.REPLACEMENT_MOVED, entry.index))
            }
            // check evaluates its message lambda only when the condition is false, so
            // primaryFailure becomes LOCAL_IO only when markPublished fails.
            check(journal.markPublished(requireNotNull(currentBinding))) {
                primaryFailure = OssSavePublishFailure.LOCAL_IO
                "Could not persist the published restore state"
            }
            checkpoint(OssSavePublishCheckpoint(OssSavePublishCheckpointKind.PUBLISHED_MARKER_DURABLE))
            // finishPublished is called only after PUBLISHED_MARKER_DURABLE has been reported; the
            // result counts the committed entries.
            journal.finishPublished(requireNotNull(currentBinding))
            OssSavePublishResult.Published(entries.size)
        } catch (_: AtomicMoveNotSupportedException) {
            rollbackOrFailure(currentBinding, createdDirectories, OssSavePublishFailure.ATOMIC_MOVE_UNAVAILABLE)
        } catch (cancelled: CancellationException) {
            currentBinding?.let { journal.rollback(it) }
            throw cancelled
        } catch (_: Exception) {
            rollbackOrFailure(currentBinding, createdDirectories, primaryFailure)
        }
    }

    // A move outside one parent directory throws IllegalArgumentException, which publish handles
    // like any other failure.
    private fun Path.move(destination: Path) {
        require(parent == destination.parent) { "Restore moves must stay on one filesystem" }
        atomicMove(this, destination)
    }

    // A failed rollback outranks the original reason and reports ROLLBACK_FAILED. Created
    // directories are then deleted deepest first, since each child was recorded after its parent.
    // A deletion that fails, for example on a non-empty directory, is ignored.
    private fun rollbackOrFailure(binding: OssSavePublishBinding?, createdDirectories: List<Path>, primaryFailure: OssSavePublishFailure): OssSavePublishResult {
        val rollbackFailed = binding != null && !journal.rollback(binding)
        createdDirectories.asReversed().forEach { directory -> runCatching { Files.delete(directory) } }
        return OssSavePublishResult.Rejected(if (rollbackFailed) OssSavePublishFailure.ROLLBACK_FAILED else primaryFailure)
    }

    // Walks from the authorized root to parent one segment at a time, creating each missing
    // directory and requiring each component to be a real directory. For root /r and parent /r/a/b
    // it checks /r/a, then /r/a/b. A violation throws IllegalArgumentException, reported as
    // LOCAL_IO.
    private fun ensureSafeParent(root: Path, parent: Path, created: MutableList<Path>) {
        require(root.isAbsolute && root == root.normalize() && parent.startsWith(root))
        require(root.directory()) { "Authorized root is unavailable" }
        var cursor = root
        root.relativize(parent).forEach { segment ->
            cursor = cursor.resolve(segment).normalize()
            require(cursor.startsWith(root))
            if (!Files.exists(cursor, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(cursor)
                created.add(cursor)
            }
            require(cursor.directory()) { "Symbolic or non-directory path component" }
        }
    }

    // Copies this staged file to a new destination while hashing the bytes read, then checks the
    // byte count, the stream digest and the on-disk copy; any failed check throws
    // IllegalStateException for publish's generic catch.
    private fun Path.copyVerified(destination: Path, expectedBytes: Long, sha256: Sha256Digest) {
        val digest = MessageDigest.getInstance("SHA-256")
        // The output is opened with CREATE_NEW, so the copy fails if the temporary already exists.
        FileChannel.open(this, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { input ->
            FileChannel.open(destination, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use { output ->
                val buffer = ByteBuffer.allocate(256 * 1024)
                var total = 0L
                while (true) {
                    buffer.clear()
                    val read = input.read(buffer)
                    if (read < 0) break
                    check(read > 0)
                    digest.update(buffer.array(), 0, read)
                    buffer.flip()
                    // A channel write may be partial, so the loop drains the buffer; a write of
                    // zero bytes fails instead of being retried.
                    while (buffer.hasRemaining()) check(output.write(buffer) > 0)
                    // addExact throws ArithmeticException instead of wrapping if the running total
                    // overflows a Long.
                    total = Math.addExact(total, read.toLong())
                }
                // Content and metadata are forced to storage before the total is checked and the
                // copy is reported durable.
                output.force(true)
                check(total == expectedBytes)
            }
        }
        check(Sha256Digest.parse(lowerHex(digest.digest())) == sha256)
        // Re-reading the written file checks what actually reached storage, not just the bytes
        // handed to write.
        check(destination.verifiedRegularFile(expectedBytes, sha256))
    }
}
