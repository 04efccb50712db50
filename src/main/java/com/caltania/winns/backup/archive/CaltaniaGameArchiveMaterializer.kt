/*
 * Restores an archived game tree into one authorized destination directory. It builds a hidden
 * candidate directory next to the destination, writes each archive object's decoded bytes into the
 * candidate's files at their manifest extents, and at commit renames the candidate into place with
 * an atomic move. Opening checks the manifest and the destination binding, then either adopts an
 * already published destination that matches the manifest, or creates or resumes the candidate
 * together with a marker file and a journal of per-object receipts. Each applied object leaves a
 * receipt with a digest of the bytes it wrote, so a later open skips objects whose receipts still
 * match. Opening, candidate inspection, applying, prefetch budgeting and both commits run on the
 * IO dispatcher under one process-wide mutex, so those calls from any instance never overlap.
 */
package com.caltania.winns.backup.archive

import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.StorageSpaceRequiredException
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.core.backup.archive.ArchiveExtent
import dev.obnofen.core.backup.archive.ArchiveFile
import dev.obnofen.core.backup.archive.ArchiveLogicalRoot
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.data.transfer.GameArchiveIncrementalMaterializationOpenResult
import dev.obnofen.data.transfer.GameArchiveIncrementalMaterializationRequest
import dev.obnofen.data.transfer.GameArchiveIncrementalMaterializationSession
import dev.obnofen.data.transfer.GameArchiveMaterializationCommitObserver
import dev.obnofen.data.transfer.GameArchiveMaterializationCommitPhase
import dev.obnofen.data.transfer.GameArchiveMaterializationCommitProgress
import dev.obnofen.data.transfer.GameArchiveMaterializationFailureCode
import dev.obnofen.data.transfer.GameArchiveMaterializationPort
import dev.obnofen.data.transfer.GameArchiveMaterializationReceipt
import dev.obnofen.data.transfer.GameArchiveMaterializationRequest
import dev.obnofen.data.transfer.GameArchiveObjectMaterializationResult
import dev.obnofen.data.transfer.GameArchiveObjectMaterializationState
import dev.obnofen.data.transfer.IncrementalGameArchiveMaterializationPort
import dev.obnofen.data.transfer.VerifiedStoredArchiveObject
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.nio.file.attribute.FileTime
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.text.Charsets
import kotlin.NoWhenBranchMatchedException
import dev.obnofen.data.transfer.GameArchiveMaterializationSpaceBudget
import java.util.HashSet
import dev.obnofen.data.transfer.GameArchiveMaterializationResult

/**
 * Holds no per-restore state of its own: everything belonging to a restore lives in the session
 * objects and on disk. The constructor parameters are the authorized destination, a free-space
 * reserve kept on top of every space requirement, an injectable usable-space probe (the file
 * store's usable space by default), progress and space-shortage callbacks that default to no-ops,
 * and a volume id function that returns "unknown" by default.
 */
class CaltaniaGameArchiveMaterializer(
    private val authorization: CaltaniaArchiveDestinationAuthorization,
    private val minimumFreeBytes: Long = 64L * 1024L * 1024L,
    private val usableSpaceBytes: (Path) -> Long = {
        Files.getFileStore(it).usableSpace
    },
    private val onPreparationProgress: (completedItems: Int, totalItems: Int) -> Unit =
        { _, _ -> },
    private val commitObserver: GameArchiveMaterializationCommitObserver =
        object : GameArchiveMaterializationCommitObserver {
            // The default observer ignores every commit progress update.
            override fun onProgress(progress: GameArchiveMaterializationCommitProgress) = Unit
        },
    private val onSpaceRequired: (StorageSpaceRequiredException) -> Unit = {},
    private val storageVolumeId: (Path) -> String = { "unknown" },
) : GameArchiveMaterializationPort, IncrementalGameArchiveMaterializationPort {

    init {
        // The reserve is added to every space requirement, so a negative value is rejected at
        // construction with IllegalArgumentException.
        require(minimumFreeBytes >= 0)
    }

    // Returns Ready with a PublishedSession when the destination already exists and matches the
    // manifest, Ready with a CandidateSession after creating or resuming the candidate, or Failed
    // with a code and a retry flag. Each exception is turned into a Failed result by the catch
    // chain below, except cancellation, which is rethrown.
    override suspend fun openIncremental(
        request: GameArchiveIncrementalMaterializationRequest,
    ): GameArchiveIncrementalMaterializationOpenResult = serialized {
        try {
            // A mismatch between the request and the authorization throws
            // IllegalArgumentException, which the catch below maps to non-retryable
            // INTEGRITY_FAILED.
            validateBinding(request.restoreTaskId, request.manifest)
            // An unsupported manifest returns its failure at once, before anything on disk is read
            // or created.
            validateSupportedManifest(request.manifest)?.let { return@serialized it }
            val destination = authorization.destination
            // A destination with no parent (a filesystem root) throws IllegalArgumentException
            // here.
            val parent = requireNotNull(destination.parent)
            validateDestinationBoundary(destination, parent)
            // The paths come from a digest over task id, manifest digest and destination, so a
            // later open of the same restore finds the same candidate, marker and journal.
            val paths = recoveryPaths(parent, request.manifest, destination)
            // An existing destination means an earlier commit already published it; a candidate
            // session is never opened over it.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                // verifyTree returns false instead of throwing, so a destination that does not
                // match the manifest gives non-retryable LOCAL_IO and is left untouched.
                if (!verifyTree(destination, request.manifest)) {
                    return@serialized openFailed(
                        GameArchiveMaterializationFailureCode.LOCAL_IO,
                        retryable = false,
                    )
                }
                // Leftovers from the attempt that published the destination are cleared; with no
                // marker present this does nothing.
                removeRecoveryArtifacts(paths)
                GameArchiveIncrementalMaterializationOpenResult.Ready(PublishedSession(request, paths))
            } else {
                // The marker decides between resuming an earlier candidate and starting fresh:
                // only a marker with this binding's exact bytes proves the candidate and journal
                // belong to this restore.
                val resume = Files.exists(paths.marker, LinkOption.NOFOLLOW_LINKS)
                if (resume) {
                    // A marker with any other content throws IllegalArgumentException, so
                    // artifacts written for another binding are never reused.
                    require(markerMatches(paths.marker, paths.markerBytes)) { "Foreign recovery marker" }
                    // Only the receipt text is checked here, not the candidate bytes; this set
                    // only lowers the space estimate.
                    val verifiedObjectIds = request.manifest.objects.filter {
                        hasValidAppliedReceipt(request.manifest, paths, it)
                    }.map { it.objectId }.toSet()
                    // Counts output bytes still to be written. Example: a file with a 100-byte
                    // extent from receipted object A and a 50-byte extent from object B adds 50.
                    val remainingBytes = request.manifest.files.sumOf { file ->
                        file.extents.filterNot { it.objectId in verifiedObjectIds }
                            .sumOf(ArchiveExtent::length)
                    }
                    // Null when every object already has a receipt, in which case nothing extra is
                    // added below.
                    val largestRemainingObject = request.manifest.objects
                        .filterNot { it.objectId in verifiedObjectIds }
                        .maxOfOrNull(ArchiveObject::storedSizeBytes)
                    // The requirement is the remaining output plus the largest remaining stored
                    // object; addExact overflow throws ArithmeticException, mapped to
                    // non-retryable SPACE_REQUIRED.
                    requireSpace(parent, Math.addExact(remainingBytes, largestRemainingObject ?: 0L))
                } else {
                    // With no marker, a candidate or journal already at these names does not
                    // belong to this binding, so the open fails rather than reusing or deleting
                    // it.
                    require(!Files.exists(paths.candidate, LinkOption.NOFOLLOW_LINKS)) {
                        "Unowned recovery candidate already exists"
                    }
                    require(!Files.exists(paths.journal, LinkOption.NOFOLLOW_LINKS)) {
                        "Unowned recovery journal already exists"
                    }
                    // Null for a manifest without objects, treated as 0 below.
                    val largestObjectBytes = request.manifest.objects.maxOfOrNull(
                        ArchiveObject::storedSizeBytes,
                    )
                    // Peak need is all declared file bytes plus the largest stored object plus the
                    // reserve, each sum overflow-checked.
                    val requiredPeakBytes = Math.addExact(
                        Math.addExact(request.manifest.declaredFileBytes, largestObjectBytes ?: 0L),
                        minimumFreeBytes,
                    )
                    // The reserve is taken back out because requireSpace passes it separately.
                    // Example: 1000 declared bytes and a 200-byte largest object call requireSpace
                    // with 1200.
                    requireSpace(parent, requiredPeakBytes - minimumFreeBytes)
                    // The marker is created with CREATE_NEW and forced before any candidate
                    // exists, so a candidate found later without a matching marker is always
                    // treated as foreign.
                    writeNewFile(paths.marker, paths.markerBytes)
                    // Forcing the parent makes the new marker entry itself durable.
                    forceDirectory(parent)
                }
                // Runs on both paths; existing directories and files are kept, so a resumed
                // candidate keeps the bytes written before.
                prepareCandidate(paths, request.manifest)
                GameArchiveIncrementalMaterializationOpenResult.Ready(CandidateSession(request, paths))
            }
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: StorageSpaceRequiredException) {
            // The caller hears about the shortage before the open reports retryable
            // SPACE_REQUIRED.
            onSpaceRequired(failure)
            openFailed(GameArchiveMaterializationFailureCode.SPACE_REQUIRED, retryable = true)
        } catch (failure: SecurityException) {
            openFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = false)
        } catch (failure: ArithmeticException) {
            // Only the overflow-checked byte sums throw ArithmeticException here, and retrying
            // cannot change them.
            openFailed(GameArchiveMaterializationFailureCode.SPACE_REQUIRED, retryable = false)
        } catch (failure: IllegalArgumentException) {
            openFailed(GameArchiveMaterializationFailureCode.INTEGRITY_FAILED, retryable = false)
        } catch (failure: IOException) {
            // Returns a typed space failure only when the I/O error is recognized as running out
            // of space; otherwise null and the error becomes retryable LOCAL_IO.
            val storageFailure = TaskStorageSpace.fromNoSpace(
                failure = failure,
                path = authorization.destination,
                phase = StorageSpacePhase.RESTORE,
                availableBytes = usableSpaceBytes,
            )
            if (storageFailure != null) {
                onSpaceRequired(storageFailure)
                openFailed(GameArchiveMaterializationFailureCode.SPACE_REQUIRED, retryable = true)
            } else {
                openFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = true)
            }
        } catch (failure: Exception) {
            openFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = true)
        }
    }

    // Asks TaskStorageSpace for the given extra bytes under the parent or candidate path, with
    // minimumFreeBytes as the reserve; a shortfall is thrown as StorageSpaceRequiredException.
    private fun requireSpace(path: Path, additionalRequiredBytes: Long) {
        TaskStorageSpace.requireAvailable(
            path = path,
            additionalBytes = additionalRequiredBytes,
            phase = StorageSpacePhase.RESTORE,
            availableBytes = usableSpaceBytes,
            reserveBytes = minimumFreeBytes,
        )
    }

    // Runs a full restore in one call: opens a session, walks the manifest objects in order,
    // applies each one that still needs bytes using request.storedObjects, and commits. The first
    // failure from open, inspection or apply is returned without committing.
    override suspend fun materialize(
        request: GameArchiveMaterializationRequest,
    ): GameArchiveMaterializationResult {
        val session = when (
            val open = openIncremental(
                GameArchiveIncrementalMaterializationRequest(
                    restoreTaskId = request.restoreTaskId,
                    manifest = request.manifest,
                ),
            )
        ) {
            is GameArchiveIncrementalMaterializationOpenResult.Failed ->
                return failed(open.code, open.retryable)
            is GameArchiveIncrementalMaterializationOpenResult.Ready -> open.session
        }
        for (archiveObject in request.manifest.objects) {
            when (val state = session.inspectObject(archiveObject)) {
                // An object whose receipt still matches the candidate bytes is skipped without
                // needing its stored bytes.
                GameArchiveObjectMaterializationState.AppliedAndVerified -> continue
                GameArchiveObjectMaterializationState.NeedsDownload -> {}
                is GameArchiveObjectMaterializationState.Failed ->
                    return failed(state.code, state.retryable)
            }
            // An object that still needs bytes but has no stored copy in the request fails as
            // non-retryable STAGING_CHANGED.
            val verified = request.storedObjects[archiveObject.objectId]
                ?: return failed(
                    GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                    retryable = false,
                )
            when (val applied = session.applyObject(verified)) {
                GameArchiveObjectMaterializationResult.Applied -> continue
                is GameArchiveObjectMaterializationResult.Failed ->
                    return failed(applied.code, applied.retryable)
            }
        }
        // Commit is reached only after every object was either verified or applied.
        return session.commit()
    }

    // Creates or re-checks the candidate directory, the journal, every expected directory and an
    // empty file for each manifest file, then checks that candidate and journal hold nothing else.
    // The work is idempotent, so it runs on fresh and resumed opens alike.
    private suspend fun prepareCandidate(
        paths: RecoveryPaths,
        manifest: ArchiveManifest,
    ) {
        // Forcing the candidate's parent right after creation makes the new directory entry
        // durable.
        if (!Files.exists(paths.candidate, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(paths.candidate)
            forceDirectory(requireNotNull(paths.candidate.parent))
        }
        // The candidate is re-checked whether it was just created or left from an earlier attempt.
        ArchivePathSafety.requireExistingDirectory(paths.candidate)
        ArchivePathSafety.requireNoSymlinkComponents(paths.candidate, requireNotNull(paths.candidate.parent))
        // The journal gets the same create-force-check treatment as the candidate.
        if (!Files.exists(paths.journal, LinkOption.NOFOLLOW_LINKS)) {
            Files.createDirectory(paths.journal)
            forceDirectory(requireNotNull(paths.journal.parent))
        }
        ArchivePathSafety.requireExistingDirectory(paths.journal)
        ArchivePathSafety.requireNoSymlinkComponents(paths.journal, requireNotNull(paths.journal.parent))

        // Sorting by depth, then name, puts each parent before its children, which
        // Files.createDirectory needs. Example: "a" (depth 1) comes before "a/b" (depth 2).
        val plannedDirectories = expectedDirectories(manifest).sortedWith(
            compareBy<String>(::pathDepth).thenBy { it },
        )
        // One progress item per directory and per file; overflow throws ArithmeticException.
        val totalItems = Math.addExact(plannedDirectories.size, manifest.files.size)
        // itemPrepared is not a suspend function, so it checks cancellation through this captured
        // context.
        val context = coroutineContext
        var completedItems = 0
        var lastReportedItems = 0
        // A zero report comes first so observers learn the total before any work.
        onPreparationProgress(0, totalItems)
        var lastReportedAt = System.nanoTime()
        // Reports at most every 128 items or once per second.
        fun itemPrepared() {
            completedItems += 1
            val now = System.nanoTime()
            if (completedItems - lastReportedItems >= 128 ||
                now - lastReportedAt >= 1_000_000_000L
            ) {
                // Cancellation is only checked when a report is due, so up to 128 items or about
                // one second can pass before it is seen.
                context.ensureActive()
                onPreparationProgress(completedItems, totalItems)
                lastReportedItems = completedItems
                lastReportedAt = now
            }
        }

        for (directory in plannedDirectories) {
            val target = resolvePortable(paths.candidate, directory)
            // An existing directory is kept and then checked to be a real directory.
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                Files.createDirectory(target)
            }
            ArchivePathSafety.requireExistingDirectory(target)
            itemPrepared()
        }
        for (entry in manifest.files) {
            val target = resolvePortable(paths.candidate, entry.relativePath.value)
            if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                // A new file starts empty; writeArchiveObject later fills it at the extent
                // offsets.
                Files.createFile(target)
            }
            val attributes = ArchivePathSafety.requireExistingRegularFile(target)
            // A file longer than the manifest size cannot come from this restore; a shorter one is
            // normal while objects are still missing.
            require(attributes.size() <= entry.sizeBytes) { "Candidate file exceeds manifest size" }
            itemPrepared()
        }
        // Forces every directory in the candidate so the new entries are durable before
        // validation.
        forceDirectoryTree(paths.candidate)
        // Any extra file or directory in the candidate, or an unknown journal entry, throws here
        // and fails the open.
        validateCandidateShape(paths.candidate, manifest)
        validateJournalShape(paths, manifest)
        context.ensureActive()
        // The final report always shows the total, even if the last batch was below the reporting
        // threshold.
        onPreparationProgress(totalItems, totalItems)
    }

    // Decodes one stored object sequentially and writes each decoded chunk into every file extent
    // that covers that range of the object, then checks the decoded length and SHA-256 against the
    // manifest. Files must already exist in the candidate; any mismatch throws
    // IllegalArgumentException.
    private suspend fun writeArchiveObject(
        candidate: Path,
        manifest: ArchiveManifest,
        archiveObject: ArchiveObject,
        storedObject: TaskPrivateArchiveByteTarget,
    ) {
        // Pairs each extent with its file, so the target path can be resolved when the extent's
        // bytes arrive.
        data class OutputExtent(
            val file: ArchiveFile,
            val extent: ArchiveExtent,
        )

        // Sorting by offset within the object lets extents be activated one by one as decoding
        // moves forward.
        val writes = manifest.files.flatMap { entry ->
            entry.extents.filter { it.objectId == archiveObject.objectId }
                .map { extent -> OutputExtent(entry, extent) }
        }.sortedBy { it.extent.objectPlainOffset }
        // An object that no file references has nowhere to go, so it is rejected.
        if (writes.isEmpty()) throw IllegalArgumentException("Archive object has no materialized extent")
        // Insertion order makes the first entry the earliest opened channel; reusing a channel
        // does not move it.
        val channels = linkedMapOf<Path, FileChannel>()

        // Keeps at most eight output channels open, evicting the oldest one.
        fun output(target: Path): FileChannel {
            channels[target]?.let { return it }
            // Both checks run before a file is opened, not on reuse of an open channel.
            ArchivePathSafety.requireNoSymlinkComponents(requireNotNull(target.parent), candidate)
            ArchivePathSafety.requireExistingRegularFile(target)
            if (channels.size >= 8) {
                val oldest = channels.entries.first()
                // An evicted channel is forced before closing, because the final force pass only
                // covers channels still open.
                oldest.value.force(true)
                oldest.value.close()
                channels.remove(oldest.key)
            }
            // Opened without CREATE or TRUNCATE: the file must come from prepareCandidate, and
            // bytes already written by other objects stay.
            return FileChannel.open(
                target,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            ).also { channels[target] = it }
        }

        // Hashes the decoded plain bytes, compared with the manifest's plainSha256 after the loop.
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteArray(256 * 1024)
        // Free space is rechecked with no extra bytes, at most about once per second of nanoTime,
        // during long writes.
        var storageCheckAt = 0L
        // Extents that start before the current chunk's end and have not yet been fully written.
        val active = mutableListOf<OutputExtent>()
        var activeIndex = 0
        var objectOffset = 0L
        try {
            storedObject.openSealedInputStream().use { stored ->
                WinNsArchiveCodec.decoder(archiveObject.compression, stored).use { decoder ->
                    while (objectOffset < archiveObject.plainSizeBytes) {
                        coroutineContext.ensureActive()
                        val checkTime = System.nanoTime()
                        if (checkTime - storageCheckAt >= 1_000_000_000L) {
                            storageCheckAt = checkTime
                            requireSpace(candidate, 0L)
                        }
                        // Each read is capped by the buffer and by what is left of the declared
                        // size. Example: a 600 KiB object reads chunks of up to 256, 256 and 88
                        // KiB.
                        val wanted = minOf(
                            buffer.size.toLong(),
                            archiveObject.plainSizeBytes - objectOffset,
                        ).toInt()
                        val read = decoder.read(buffer, 0, wanted)
                        // A read of zero or end of stream before the declared size means the
                        // stored object is shorter than the manifest says.
                        require(read > 0) { "Decoded archive object is truncated" }
                        digest.update(buffer, 0, read)
                        val objectEnd = objectOffset + read
                        // Activates every extent that starts before this chunk ends.
                        while (activeIndex < writes.size &&
                            writes[activeIndex].extent.objectPlainOffset < objectEnd
                        ) {
                            active += writes[activeIndex]
                            activeIndex += 1
                        }
                        for (write in active) {
                            val extent = write.extent
                            // The overlap of this chunk and the extent in object offsets. Example:
                            // an extent at object offset 100 of length 50 and chunk [0, 120) gives
                            // 20 bytes from buffer index 100; the next chunk [120, 240) gives the
                            // other 30 bytes from buffer index 0.
                            val start = maxOf(objectOffset, extent.objectPlainOffset)
                            val end = minOf(
                                objectEnd,
                                Math.addExact(extent.objectPlainOffset, extent.length),
                            )
                            if (start < end) {
                                val target = resolvePortable(candidate, write.file.relativePath.value)
                                val channel = output(target)
                                // The file position is the extent's file offset plus how far into
                                // the extent this overlap starts.
                                channel.position(
                                    Math.addExact(extent.fileOffset, start - extent.objectPlainOffset),
                                )
                                val bytes = ByteBuffer.wrap(
                                    buffer,
                                    (start - objectOffset).toInt(),
                                    (end - start).toInt(),
                                )
                                // FileChannel.write may write only part of the buffer, so it loops
                                // until every byte is written.
                                while (bytes.hasRemaining()) {
                                    channel.write(bytes)
                                }
                            }
                        }
                        // An extent ending at or before this chunk's end is complete and leaves
                        // the active list.
                        active.removeAll {
                            Math.addExact(it.extent.objectPlainOffset, it.extent.length) <= objectEnd
                        }
                        objectOffset = objectEnd
                    }
                    // After exactly the declared size, the decoder must be at end of stream; any
                    // extra byte fails the object.
                    require(decoder.read() == -1) { "Decoded archive object exceeds its declared size" }
                }
            }
            // A digest mismatch throws IllegalArgumentException, which applyStoredObject reports
            // as INTEGRITY_FAILED.
            val observedDigest = Sha256Digest.parse(digest.digest().toLowerHex())
            if (observedDigest != archiveObject.plainSha256) {
                throw IllegalArgumentException("Decoded archive object digest mismatch")
            }
            // Every extent must have been activated and completed.
            require(activeIndex == writes.size && active.isEmpty())
            // Forcing happens only on success; the finally block closes channels on every path and
            // ignores close errors so they do not replace the original exception.
            channels.values.forEach { it.force(true) }
        } finally {
            channels.values.forEach {
                try {
                    it.close()
                } catch (e: Throwable) {
                }
            }
        }
        // After writing, each touched file must still be no longer than its manifest size.
        writes.map(OutputExtent::file).distinctBy { it.relativePath }.forEach { file ->
            require(Files.size(resolvePortable(candidate, file.relativePath.value)) <= file.sizeBytes)
        }
    }

    // The request's task, and the manifest's backup and game, must match the authorization.
    // Without a destination binding, the target id must parse as a CaltaniaShortcutTargetId; with
    // one, the binding's plan target for this game must equal it. Any mismatch throws
    // IllegalArgumentException.
    private fun validateBinding(restoreTaskId: TransferTaskId, manifest: ArchiveManifest) {
        require(restoreTaskId == authorization.restoreTaskId)
        require(manifest.backupId == authorization.backupId)
        require(manifest.gameId == authorization.gameId)
        val binding = authorization.restoreDestinationBinding
        if (binding == null) {
            require(CaltaniaShortcutTargetId.parse(authorization.targetId) != null)
        } else {
            require(binding.planTargetId(authorization.gameId) == authorization.targetId)
        }
    }

    // Returns a Failed result for manifests this class will not restore, or null when the manifest
    // is supported. Only NONE and ZSTD compression are accepted.
    private fun validateSupportedManifest(
        manifest: ArchiveManifest,
    ): GameArchiveIncrementalMaterializationOpenResult.Failed? {
        if (manifest.objects.any {
                it.compression !in setOf(ArchiveCompression.NONE, ArchiveCompression.ZSTD)
            }
        ) {
            return openFailed(
                GameArchiveMaterializationFailureCode.UNSUPPORTED_COMPRESSION,
                retryable = false,
            )
        }
        // Any file or directory outside the GAME_FILES root, or carrying Windows attributes, makes
        // the manifest unsupported here.
        val hasPrivateRecords = manifest.files.any {
            it.logicalRoot != ArchiveLogicalRoot.GAME_FILES ||
                it.windowsAttributes.isNotEmpty()
        } || manifest.directories.any {
            it.logicalRoot != ArchiveLogicalRoot.GAME_FILES ||
                it.windowsAttributes.isNotEmpty()
        }
        if (hasPrivateRecords) {
            return openFailed(GameArchiveMaterializationFailureCode.INTEGRITY_FAILED, retryable = false)
        }
        return null
    }

    // Throws IllegalArgumentException unless the destination is exactly the authorized path under
    // the authorized drive root, its parent is an existing directory reached without symlinks, any
    // stored drive-root and parent bookmarks still match, and ArchivePathSafety accepts it as a
    // narrow game root.
    private fun validateDestinationBoundary(destination: Path, parent: Path) {
        // Comparing the normalized absolute form means a path that normalizes to the authorized
        // destination passes, while any other path fails.
        val absolute = destination.toAbsolutePath().normalize()
        require(absolute == authorization.destination)
        require(absolute.startsWith(authorization.driveRoot))
        require(parent.startsWith(authorization.driveRoot))
        ArchivePathSafety.requireExistingDirectory(parent)
        ArchivePathSafety.requireNoSymlinkComponents(parent, authorization.driveRoot)
        // A bookmark is compared only when one was recorded; the scheme comes from the binding,
        // else STABLE_DEVICE_INODE_V2.
        authorization.driveRootBookmark?.let { expected ->
            require(authorization.directoryBookmarks.bookmark(
                authorization.driveRoot,
                authorization.restoreDestinationBinding?.bookmarkScheme
                    ?: RestoreDirectoryBookmarkScheme.STABLE_DEVICE_INODE_V2,
            ) == expected) { "Restore drive identity changed" }
        }
        authorization.destinationParentBookmark?.let { expected ->
            require(authorization.directoryBookmarks.bookmark(
                parent,
                authorization.restoreDestinationBinding?.bookmarkScheme
                    ?: RestoreDirectoryBookmarkScheme.STABLE_DEVICE_INODE_V2,
            ) == expected) { "Restore destination parent identity changed" }
        }
        require(ArchivePathSafety.isNarrowGameRoot(
            absolute,
            authorization.driveRoot,
            authorization.containerRoot,
            authorization.driveC,
            authorization.broadRoots,
        ))
        // An existing destination must itself be a directory with no symlink components up to the
        // drive root.
        if (Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)) {
            ArchivePathSafety.requireExistingDirectory(absolute)
            ArchivePathSafety.requireNoSymlinkComponents(absolute, authorization.driveRoot)
        }
    }

    // Walks the candidate and throws IllegalArgumentException unless its file and directory paths
    // equal the manifest's exactly and no file is longer than its manifest size. Shorter files are
    // allowed because objects may still be unwritten.
    private fun validateCandidateShape(candidate: Path, manifest: ArchiveManifest) {
        val expectedFiles = manifest.files.associateBy { it.relativePath.value }
        val expectedDirectories = expectedDirectories(manifest)
        val observedFiles = linkedSetOf<String>()
        val observedDirectories = linkedSetOf<String>()
        Files.walkFileTree(candidate, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(
                directory: Path,
                attributes: BasicFileAttributes,
            ): FileVisitResult {
                if (directory != candidate) {
                    // Converting to a PortableRelativePath value makes each walked path comparable
                    // with the manifest keys.
                    val relative = PortableRelativePath.parse(
                        candidate.relativize(directory).joinToString("/"),
                    )
                    observedDirectories += relative.value
                }
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                val relative = PortableRelativePath.parse(
                    candidate.relativize(file).joinToString("/"),
                ).value
                val expected = expectedFiles[relative]
                // A file not in the manifest fails as soon as it is visited; a missing file fails
                // the set comparison after the walk.
                require(expected != null && attributes.size() <= expected.sizeBytes)
                observedFiles += relative
                return FileVisitResult.CONTINUE
            }
        })
        require(observedFiles == expectedFiles.keys)
        require(observedDirectories == expectedDirectories)
    }

    // Accepts only journal entries whose names belong to a manifest object. Leftover
    // ".applied.tmp" files from interrupted receipt writes are deleted, and every final receipt
    // must parse; anything else throws IllegalArgumentException.
    private fun validateJournalShape(paths: RecoveryPaths, manifest: ArchiveManifest) {
        val expectedReceipts = manifest.objects.associateBy {
            appliedReceiptName(it.objectId)
        }
        var removedRename = false
        Files.newDirectoryStream(paths.journal).use { stream ->
            stream.forEach { receipt ->
                val name = receipt.fileName.toString()
                // A temporary receipt is matched by the final name it would have been renamed to.
                // Example: "X.applied.tmp" maps to "X.applied".
                val rename = name.endsWith(".applied.tmp")
                val targetName = if (rename) {
                    name.removeSuffix(".applied.tmp") + ".applied"
                } else {
                    name
                }
                val object_ = expectedReceipts[targetName]
                    ?: throw IllegalArgumentException("Unknown applied-object receipt")
                ArchivePathSafety.requireExistingRegularFile(receipt)
                if (rename) {
                    Files.delete(receipt)
                    removedRename = true
                } else {
                    require(readAppliedReceipt(receipt, paths, object_) != null) {
                        "Invalid applied-object receipt"
                    }
                }
            }
        }
        // The journal directory is forced once, and only if a temporary receipt was deleted.
        if (removedRename) forceDirectory(paths.journal)
    }

    // Reports NeedsDownload when the object has no receipt, AppliedAndVerified when its receipt's
    // digest equals a digest freshly computed from the candidate files, and a Failed state
    // otherwise. Content that changed since the receipt was written is reported as
    // STAGING_CHANGED.
    private fun inspectAppliedObject(
        manifest: ArchiveManifest,
        paths: RecoveryPaths,
        archiveObject: ArchiveObject,
    ): GameArchiveObjectMaterializationState = try {
        // The object must be the manifest's only entry with its id and must equal that entry.
        require(manifest.objects.singleOrNull {
            it.objectId == archiveObject.objectId
        } == archiveObject)
        val receipt = paths.journal.resolve(appliedReceiptName(archiveObject.objectId)).normalize()
        // The resolved receipt must sit directly in the journal, so an object id containing path
        // separators or ".." is rejected.
        require(receipt.parent == paths.journal)
        if (!Files.exists(receipt, LinkOption.NOFOLLOW_LINKS)) {
            GameArchiveObjectMaterializationState.NeedsDownload
        } else {
            val recorded = readAppliedReceipt(receipt, paths, archiveObject)
                ?: return objectStateFailed(
                    GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                    retryable = false,
                )
            val currentDigest = appliedObjectDigest(paths.candidate, manifest, archiveObject)
            if (recorded == currentDigest) {
                GameArchiveObjectMaterializationState.AppliedAndVerified
            } else {
                objectStateFailed(GameArchiveMaterializationFailureCode.STAGING_CHANGED, retryable = false)
            }
        }
    } catch (e: IllegalArgumentException) {
        objectStateFailed(GameArchiveMaterializationFailureCode.STAGING_CHANGED, retryable = false)
    } catch (e: IOException) {
        objectStateFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = true)
    } catch (e: Exception) {
        objectStateFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = true)
    }

    // Like inspectAppliedObject, but only checks that a well-formed receipt for this binding and
    // object exists, without rehashing candidate bytes. Any exception gives false, except
    // cancellation, which is rethrown.
    private fun hasValidAppliedReceipt(
        manifest: ArchiveManifest,
        paths: RecoveryPaths,
        archiveObject: ArchiveObject,
    ): Boolean = try {
        require(manifest.objects.singleOrNull {
            it.objectId == archiveObject.objectId
        } == archiveObject)
        val receipt = paths.journal.resolve(appliedReceiptName(archiveObject.objectId)).normalize()
        require(receipt.parent == paths.journal)
        Files.exists(receipt, LinkOption.NOFOLLOW_LINKS) &&
            readAppliedReceipt(receipt, paths, archiveObject) != null
    } catch (failure: CancellationException) {
        throw failure
    } catch (e: Exception) {
        false
    }

    // Computes the digest a receipt records: a fixed label, the object id, then for each extent of
    // this object in manifest file order its path, object offset, file offset, length and the
    // candidate bytes now in that range. The layout is hashed with the bytes, so moving an extent
    // also changes the digest.
    private fun appliedObjectDigest(
        candidate: Path,
        manifest: ArchiveManifest,
        archiveObject: ArchiveObject,
    ): Sha256Digest {
        val digest = MessageDigest.getInstance("SHA-256")
        // Text fields are length-prefixed, so adjacent values cannot run together into the same
        // byte sequence.
        digest.updateCanonicalText("WINNS_APPLIED_OBJECT_V1")
        digest.updateCanonicalText(archiveObject.objectId.value)
        var extentCount = 0
        val buffer = ByteBuffer.allocate(256 * 1024)
        manifest.files.forEach { entry ->
            entry.extents.filter {
                it.objectId == archiveObject.objectId
            }.forEach { extent ->
                extentCount += 1
                digest.updateCanonicalText(entry.relativePath.value)
                digest.updateLong(extent.objectPlainOffset)
                digest.updateLong(extent.fileOffset)
                digest.updateLong(extent.length)
                val target = resolvePortable(candidate, entry.relativePath.value)
                ArchivePathSafety.requireNoSymlinkComponents(requireNotNull(target.parent), candidate)
                val attributes = ArchivePathSafety.requireExistingRegularFile(target)
                // The file must already reach the extent's end; addExact guards the sum against
                // overflow.
                require(attributes.size() >= Math.addExact(extent.fileOffset, extent.length))
                FileChannel.open(target, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                    channel.position(extent.fileOffset)
                    var remaining = extent.length
                    while (remaining > 0) {
                        buffer.clear()
                        buffer.limit(minOf(buffer.capacity().toLong(), remaining).toInt())
                        val read = channel.read(buffer)
                        // End of file before the extent's length is read throws instead of hashing
                        // a short range.
                        require(read > 0)
                        digest.update(buffer.array(), 0, read)
                        remaining -= read
                    }
                }
            }
        }
        // An object with no extents has nothing to verify and is rejected.
        require(extentCount > 0)
        return Sha256Digest.parse(digest.digest().toLowerHex())
    }

    // Writes the receipt to a temporary name, forces it, then renames it atomically, so the final
    // receipt name either does not exist or holds complete content. The journal directory is
    // forced afterwards to make the rename durable.
    private fun writeAppliedReceipt(
        paths: RecoveryPaths,
        archiveObject: ArchiveObject,
        digest: Sha256Digest,
    ) {
        val receipt = paths.journal.resolve(appliedReceiptName(archiveObject.objectId)).normalize()
        val temporary = paths.journal.resolve("${archiveObject.objectId.value}.applied.tmp").normalize()
        require(receipt.parent == paths.journal && temporary.parent == paths.journal)
        // A receipt already present for this object throws; receipts are written once per object.
        require(!Files.exists(receipt, LinkOption.NOFOLLOW_LINKS))
        // A temporary file left by an interrupted write is removed before CREATE_NEW recreates it.
        if (Files.exists(temporary, LinkOption.NOFOLLOW_LINKS)) {
            ArchivePathSafety.requireExistingRegularFile(temporary)
            Files.delete(temporary)
        }
        writeNewFile(temporary, appliedReceiptBytes(paths.bindingDigest, archiveObject, digest))
        try {
            Files.move(temporary, receipt, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.deleteIfExists(temporary)
            throw IOException("Applied-object journal requires atomic rename")
        }
        forceDirectory(paths.journal)
    }

    // Returns the recorded digest only when the receipt is a regular file of 1 to 512 bytes with
    // exactly five newline-terminated lines: the header, this restore's binding digest, the object
    // id, its stored SHA-256 and a 64-character digest. Any mismatch or exception returns null.
    private fun readAppliedReceipt(
        receipt: Path,
        paths: RecoveryPaths,
        archiveObject: ArchiveObject,
    ): Sha256Digest? {
        return try {
            val attributes = ArchivePathSafety.requireExistingRegularFile(receipt)
            if (attributes.size() !in 1L..512L) return null
            val text = Files.readAllBytes(receipt).toString(Charsets.US_ASCII)
            val lines = text.split('\n')
            // Splitting on '\n' yields six parts when the text ends with a newline; the last part
            // must be empty.
            if (lines.size != 6 || lines.last().isNotEmpty() ||
                lines[0] != "WINNS_RESTORE_APPLIED_V1" ||
                lines[1] != paths.bindingDigest ||
                lines[2] != archiveObject.objectId.value ||
                lines[3] != archiveObject.storedSha256.value ||
                lines[4].length != 64
            ) return null
            Sha256Digest.parse(lines[4])
        } catch (e: Exception) {
            null
        }
    }

    // Builds the receipt text that readAppliedReceipt accepts: header, binding digest, object id,
    // stored SHA-256 and applied digest, each followed by '\n', encoded as US-ASCII.
    private fun appliedReceiptBytes(
        bindingDigest: String,
        archiveObject: ArchiveObject,
        objectDigest: Sha256Digest,
    ): ByteArray = buildString {
        append("WINNS_RESTORE_APPLIED_V1\n")
        append(bindingDigest).append('\n')
        append(archiveObject.objectId.value).append('\n')
        append(archiveObject.storedSha256.value).append('\n')
        append(objectDigest.value).append('\n')
    }.toByteArray(Charsets.US_ASCII)

    // Sets recorded modification times on candidate files and directories and reports one item for
    // each, including entries without a time. Every file must already have exactly its manifest
    // size, so this runs only once all objects are written.
    private fun applyTimestamps(
        candidate: Path,
        manifest: ArchiveManifest,
        progress: CommitProgressReporter,
    ) {
        manifest.files.forEach { file ->
            val target = resolvePortable(candidate, file.relativePath.value)
            require(Files.size(target) == file.sizeBytes)
            file.modifiedAtEpochMillis?.let {
                Files.setLastModifiedTime(target, FileTime.fromMillis(it))
            }
            progress.itemCompleted()
        }
        manifest.directories
            .sortedByDescending { it.modifiedAtEpochMillis ?: Long.MIN_VALUE }
            .forEach { directory ->
                directory.modifiedAtEpochMillis?.let {
                    Files.setLastModifiedTime(
                        resolvePortable(candidate, directory.relativePath.value),
                        FileTime.fromMillis(it),
                    )
                }
                progress.itemCompleted()
            }
    }

    // Forces each manifest file's data, then every directory in the candidate from deepest up,
    // reporting one item per file and per directory.
    private fun forceCandidateFiles(
        candidate: Path,
        manifest: ArchiveManifest,
        progress: CommitProgressReporter,
    ) {
        manifest.files.forEach { file ->
            val target = resolvePortable(candidate, file.relativePath.value)
            FileChannel.open(target, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS).use {
                it.force(true)
            }
            progress.itemCompleted()
        }
        forceDirectoryTree(candidate) { progress.itemCompleted() }
    }

    // Returns true only after a walk in which every visited file is a regular, non-symlink file
    // with its exact manifest size, and the seen file and directory paths equal the manifest's.
    // The walk stops at the first unexpected or mismatched file. File contents are not read, and
    // any exception except cancellation gives false.
    private fun verifyTree(
        root: Path,
        manifest: ArchiveManifest,
        progress: CommitProgressReporter? = null,
    ): Boolean = try {
        ArchivePathSafety.requireExistingDirectory(root)
        ArchivePathSafety.requireNoSymlinkComponents(root)
        val expectedFiles = manifest.files.associateBy { it.relativePath.value }
        val expectedDirectories = expectedDirectories(manifest)
        val observedFiles = linkedSetOf<String>()
        val observedDirectories = linkedSetOf<String>()
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(
                directory: Path,
                attributes: BasicFileAttributes,
            ): FileVisitResult {
                if (directory != root) {
                    observedDirectories += PortableRelativePath.parse(
                        root.relativize(directory).joinToString("/"),
                    ).value
                }
                return FileVisitResult.CONTINUE
            }

            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                val relative = PortableRelativePath.parse(root.relativize(file).joinToString("/")).value
                val expected = expectedFiles[relative] ?: return FileVisitResult.TERMINATE
                if (!attributes.isRegularFile ||
                    attributes.isSymbolicLink ||
                    attributes.size() != expected.sizeBytes
                ) return FileVisitResult.TERMINATE
                observedFiles += relative
                // Progress counts a file's declared size as read, even though only its attributes
                // were checked.
                progress?.bytesRead(expected.sizeBytes)
                progress?.itemCompleted()
                return FileVisitResult.CONTINUE
            }
        })
        observedFiles == expectedFiles.keys && observedDirectories == expectedDirectories
    } catch (failure: CancellationException) {
        throw failure
    } catch (e: Exception) {
        false
    }

    // Runs verifyTree with progress sized to the manifest's declared bytes and file count; the
    // phase is marked finished only when the tree verified.
    private fun verifyTreeForCommit(
        root: Path,
        manifest: ArchiveManifest,
        phase: GameArchiveMaterializationCommitPhase,
    ): Boolean {
        val progress = commitProgress(phase, manifest.declaredFileBytes, manifest.files.size)
        val verified = verifyTree(root, manifest, progress)
        if (verified) progress.finish()
        return verified
    }

    // Builds a reporter for one commit phase and starts it right away, routing updates through
    // notifyCommitProgress.
    private fun commitProgress(
        phase: GameArchiveMaterializationCommitPhase,
        totalBytes: Long = 0L,
        totalItems: Int = 0,
    ): CommitProgressReporter = CommitProgressReporter(
        phase = phase,
        totalBytes = totalBytes,
        totalItems = totalItems,
        observer = ::notifyCommitProgress,
    ).also { it.start() }

    // Cancellation thrown by the observer still propagates; every other exception is ignored.
    private fun notifyCommitProgress(progress: GameArchiveMaterializationCommitProgress) {
        try {
            commitObserver.onProgress(progress)
        } catch (failure: CancellationException) {
            throw failure
        } catch (e: Exception) {
            // Observer failures must not affect the commit result.
        }
    }

    // Does nothing without a marker, so unmarked artifacts are never deleted. The candidate is
    // removed before the metadata, so the marker disappears last and an interrupted cleanup still
    // proves ownership on the next open.
    private fun removeRecoveryArtifacts(paths: RecoveryPaths) {
        if (!Files.exists(paths.marker, LinkOption.NOFOLLOW_LINKS)) return
        require(markerMatches(paths.marker, paths.markerBytes))
        if (Files.exists(paths.candidate, LinkOption.NOFOLLOW_LINKS)) deleteOwnedTree(paths.candidate)
        removeRecoveryMetadata(paths)
    }

    // Deletes the journal, then the marker, then forces the parent. The marker is checked again
    // first, because this is also called directly after publishing.
    private fun removeRecoveryMetadata(paths: RecoveryPaths) {
        require(markerMatches(paths.marker, paths.markerBytes))
        if (Files.exists(paths.journal, LinkOption.NOFOLLOW_LINKS)) {
            deleteOwnedFlatDirectory(paths.journal)
        }
        Files.delete(paths.marker)
        forceDirectory(requireNotNull(paths.marker.parent))
    }

    // Returns true only when the marker is a regular file whose whole content equals the expected
    // bytes and whose size, time and file key did not change during the read.
    private fun markerMatches(marker: Path, expectedBytes: ByteArray): Boolean {
        val before = ArchivePathSafety.requireExistingRegularFile(marker)
        if (before.size() != expectedBytes.size.toLong()) return false
        val actual = ByteArray(expectedBytes.size)
        FileChannel.open(marker, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
            val bytes = ByteBuffer.wrap(actual)
            while (bytes.hasRemaining()) {
                // A shorter read than the size just checked, or any byte after the expected
                // length, means the file changed.
                if (channel.read(bytes) < 0) return false
            }
            if (channel.read(ByteBuffer.allocate(1)) != -1) return false
        }
        val after = ArchivePathSafety.requireExistingRegularFile(marker)
        return sameBasicIdentity(before, after) &&
            MessageDigest.isEqual(actual, expectedBytes)
    }

    // Deletes a directory tree in post-order. Every file must be a regular file, otherwise the
    // walk throws before deleting it; each directory is removed once its children are gone.
    private fun deleteOwnedTree(root: Path) {
        ArchivePathSafety.requireExistingDirectory(root)
        Files.walkFileTree(root, object : SimpleFileVisitor<Path>() {
            override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                ArchivePathSafety.requireExistingRegularFile(file)
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            override fun postVisitDirectory(
                directory: Path,
                exception: IOException?,
            ): FileVisitResult {
                // An error from listing a directory is rethrown, so the directory is not deleted.
                if (exception != null) throw exception
                Files.delete(directory)
                return FileVisitResult.CONTINUE
            }
        })
    }

    // Deletes a directory holding only regular files; any other child stops the deletion with an
    // exception.
    private fun deleteOwnedFlatDirectory(directory: Path) {
        ArchivePathSafety.requireExistingDirectory(directory)
        Files.newDirectoryStream(directory).use { stream ->
            stream.forEach { child ->
                ArchivePathSafety.requireExistingRegularFile(child)
                Files.delete(child)
            }
        }
        Files.delete(directory)
    }

    // Derives the candidate, marker and journal paths as siblings of the destination from a
    // binding digest over task id, manifest digest and destination path. The names use the first
    // 32 hex characters, and the marker content holds the full binding digest.
    private fun recoveryPaths(
        parent: Path,
        manifest: ArchiveManifest,
        destination: Path,
    ): RecoveryPaths {
        val binding = bindingDigest(
            authorization.restoreTaskId.value,
            manifest.manifestSha256.value,
            destination.toString(),
        )
        val prefix = ".winns-restore-${binding.take(32)}"
        val candidate = parent.resolve(prefix).normalize()
        val marker = parent.resolve("$prefix.marker").normalize()
        val journal = parent.resolve("$prefix.journal").normalize()
        // Normalizing and checking each parent keeps all three names directly inside the
        // destination's parent.
        require(candidate.parent == parent &&
            marker.parent == parent &&
            journal.parent == parent)
        val markerBytes = "WINNS_RESTORE_V2\n$binding\n"
            .toByteArray(Charsets.US_ASCII)
        return RecoveryPaths(
            candidate = candidate,
            marker = marker,
            journal = journal,
            markerBytes = markerBytes,
            bindingDigest = binding,
        )
    }

    // The counts come from the manifest's declared totals, not from measuring the restored tree.
    private fun receipt(manifest: ArchiveManifest): GameArchiveMaterializationReceipt =
        GameArchiveMaterializationReceipt(
            manifestDigest = manifest.manifestSha256,
            restoredFileCount = manifest.files.size,
            restoredFileBytes = manifest.declaredFileBytes,
        )

    // Moves to the IO dispatcher and holds one mutex shared by every instance. The kotlinx Mutex
    // is not reentrant, so code already inside a serialized block calls the private helpers
    // directly instead of the serialized session methods.
    private suspend fun <T> serialized(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { MATERIALIZATION_MUTEX.withLock { block() } }

    // Session over a candidate owned by this restore; each call runs serialized on the shared
    // mutex and delegates to the outer class.
    private inner class CandidateSession(
        val request: GameArchiveIncrementalMaterializationRequest,
        val paths: RecoveryPaths,
    ) : GameArchiveIncrementalMaterializationSession {
        override suspend fun inspectObject(
            archiveObject: ArchiveObject,
        ): GameArchiveObjectMaterializationState = serialized {
            inspectAppliedObject(request.manifest, paths, archiveObject)
        }

        override suspend fun applyObject(
            storedObject: VerifiedStoredArchiveObject,
        ): GameArchiveObjectMaterializationResult = serialized {
            applyStoredObject(storedObject, this)
        }

        override suspend fun prefetchBudget(
            fromObject: ArchiveObject,
        ): GameArchiveMaterializationSpaceBudget = serialized {
            // The qualified this reaches the outer prefetchBudget rather than this override.
            this@CaltaniaGameArchiveMaterializer.prefetchBudget(this, fromObject)
        }

        override suspend fun commit(): GameArchiveMaterializationResult = serialized {
            commitCandidateSession(this)
        }
    }

    // Session for a destination that already matched the manifest at open. Every manifest object
    // counts as applied, applying is always refused, and commit verifies the destination again
    // before cleaning up.
    private inner class PublishedSession(
        val request: GameArchiveIncrementalMaterializationRequest,
        val paths: RecoveryPaths,
    ) : GameArchiveIncrementalMaterializationSession {
        override suspend fun inspectObject(
            archiveObject: ArchiveObject,
        ): GameArchiveObjectMaterializationState =
            if (request.manifest.objects.singleOrNull {
                    it.objectId == archiveObject.objectId
                } == archiveObject
            ) {
                GameArchiveObjectMaterializationState.AppliedAndVerified
            } else {
                objectStateFailed(
                    GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                    retryable = false,
                )
            }

        override suspend fun applyObject(
            storedObject: VerifiedStoredArchiveObject,
        ): GameArchiveObjectMaterializationResult = objectFailed(
            GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
            retryable = false,
        )

        override suspend fun commit(): GameArchiveMaterializationResult = serialized {
            commitPublishedSession(this)
        }
    }

    // Applies one verified stored object to the candidate: checks the object against the manifest,
    // skips it when its receipt still matches, checks the staged bytes, checks space, writes and
    // decodes the object, then records a receipt of what is now on disk. Exceptions map to failure
    // codes as in openIncremental.
    private suspend fun applyStoredObject(
        storedObject: VerifiedStoredArchiveObject,
        session: CandidateSession,
    ): GameArchiveObjectMaterializationResult {
        return try {
            val manifestObject = storedObject.archiveObject
            // The stored object must be the single manifest entry with its id.
            require(
                session.request.manifest.objects.singleOrNull { it.objectId == manifestObject.objectId } ==
                    manifestObject,
            )
            // An object already applied and verified returns Applied without writing, so repeated
            // applies leave the candidate unchanged.
            val state = inspectAppliedObject(session.request.manifest, session.paths, manifestObject)
            if (state == GameArchiveObjectMaterializationState.AppliedAndVerified) {
                return GameArchiveObjectMaterializationResult.Applied
            }
            if (state is GameArchiveObjectMaterializationState.Failed) {
                return objectFailed(code = state.code, retryable = state.retryable)
            }
            if (state != GameArchiveObjectMaterializationState.NeedsDownload) {
                // Any other state kind falls through to the general handler as retryable LOCAL_IO.
                throw NoWhenBranchMatchedException()
            }
            // Only a TaskPrivateArchiveByteTarget can be sealed and read here; any other staging
            // target is treated as changed.
            val target =
                storedObject.stagingTarget as? TaskPrivateArchiveByteTarget
                    ?: return objectFailed(
                        GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                        retryable = false,
                    )
            // Staged bytes that fail sealing or verification against this task and object are not
            // decoded.
            if (!target.sealAndVerify(session.request.restoreTaskId, manifestObject)) {
                return objectFailed(
                    GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                    retryable = false,
                )
            }
            // The space needed is the total length of this object's extents. Example: extents of
            // 4096 and 100 bytes need 4196 bytes beyond the reserve.
            val inputBytes =
                manifestObject.objectId.let { objectId ->
                    session.request.manifest.files.sumOf { file ->
                        file.extents.filter { it.objectId == objectId }.sumOf { it.length }
                    }
                }
            requireSpace(session.paths.candidate, inputBytes)
            writeArchiveObject(
                session.paths.candidate,
                session.request.manifest,
                manifestObject,
                target,
            )
            // The digest is read back from the candidate after writing, so the receipt records the
            // bytes actually on disk.
            val digest = appliedObjectDigest(session.paths.candidate, session.request.manifest, manifestObject)
            writeAppliedReceipt(session.paths, manifestObject, digest)
            GameArchiveObjectMaterializationResult.Applied
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (error: StorageSpaceRequiredException) {
            onSpaceRequired(error)
            objectFailed(GameArchiveMaterializationFailureCode.SPACE_REQUIRED, retryable = true)
        } catch (error: SecurityException) {
            objectFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = false)
        } catch (error: IllegalArgumentException) {
            objectFailed(
                GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
        } catch (error: IOException) {
            val typed =
                TaskStorageSpace.fromNoSpace(
                    error,
                    session.paths.candidate,
                    StorageSpacePhase.RESTORE,
                    usableSpaceBytes,
                )
            if (typed != null) {
                onSpaceRequired(typed)
                objectFailed(GameArchiveMaterializationFailureCode.SPACE_REQUIRED, retryable = true)
            } else {
                objectFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = true)
            }
        } catch (error: Exception) {
            objectFailed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = true)
        }
    }

    // Reports the free space at the candidate and the output bytes still needed from fromObject
    // onward in manifest order, with the reserve. Receipts are not consulted, so already applied
    // later objects still count. fromObject must be in the manifest, otherwise
    // IllegalArgumentException is thrown.
    private suspend fun prefetchBudget(
        session: CandidateSession,
        fromObject: ArchiveObject,
    ): GameArchiveMaterializationSpaceBudget {
        val startIndex = session.request.manifest.objects.indexOf(fromObject)
        require(startIndex >= 0)
        val remainingObjects = session.request.manifest.objects
            .subList(startIndex, session.request.manifest.objects.size)
            .mapTo(HashSet(), ArchiveObject::objectId)
        val remainingBytes = session.request.manifest.files.sumOf { file ->
            file.extents
                .filter { it.objectId in remainingObjects }
                .sumOf(ArchiveExtent::length)
        }
        return GameArchiveMaterializationSpaceBudget(
            volumeId = storageVolumeId(session.paths.candidate),
            availableBytes = usableSpaceBytes(session.paths.candidate).coerceAtLeast(0),
            remainingOutputBytes = remainingBytes,
            reserveBytes = minimumFreeBytes,
        )
    }

    // Publishes the candidate: rechecks binding and boundary, requires a receipt for every object,
    // applies timestamps, flushes, verifies the candidate, renames it to the destination, forces
    // the parent, verifies the destination and then removes the recovery metadata. Exceptions
    // become Failed results except cancellation and non-Exception throwables.
    private suspend fun commitCandidateSession(
        session: CandidateSession,
    ): GameArchiveMaterializationResult {
        return runCatching {
            validateBinding(session.request.restoreTaskId, session.request.manifest)
            val destination = authorization.destination
            val parent = requireNotNull(destination.parent)
            validateDestinationBoundary(destination, parent)
            val receipt = receipt(session.request.manifest)
            // An existing destination means an earlier commit already published it; it is verified
            // and cleaned up, or left untouched with a non-retryable failure.
            if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
                return@runCatching if (verifyTreeForCommit(
                        root = destination,
                        manifest = session.request.manifest,
                        phase = GameArchiveMaterializationCommitPhase.VERIFYING_DESTINATION,
                    )
                ) {
                    removeRecoveryArtifacts(session.paths)
                    GameArchiveMaterializationResult.Completed(receipt)
                } else {
                    failed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = false)
                }
            }

            val receiptProgress = commitProgress(
                phase = GameArchiveMaterializationCommitPhase.CHECKING_RECEIPTS,
                totalItems = session.request.manifest.objects.size,
            )
            // Every object needs a well-formed receipt; this checks receipts only, without
            // rehashing candidate bytes.
            session.request.manifest.objects.forEach { archiveObject ->
                if (!hasValidAppliedReceipt(session.request.manifest, session.paths, archiveObject)) {
                    return@runCatching failed(
                        GameArchiveMaterializationFailureCode.STAGING_CHANGED,
                        retryable = false,
                    )
                }
                receiptProgress.itemCompleted()
            }
            receiptProgress.finish()

            val timestampProgress = commitProgress(
                phase = GameArchiveMaterializationCommitPhase.APPLYING_TIMESTAMPS,
                totalItems = Math.addExact(
                    session.request.manifest.files.size,
                    session.request.manifest.directories.size,
                ),
            )
            // Timestamps are set before the flush phase, so the forced files and directories
            // include them.
            applyTimestamps(
                session.paths.candidate,
                manifest = session.request.manifest,
                progress = timestampProgress,
            )
            timestampProgress.finish()

            // Item count is files plus every expected directory plus the candidate root, matching
            // the items forceCandidateFiles reports.
            val flushProgress = commitProgress(
                phase = GameArchiveMaterializationCommitPhase.FLUSHING_FILES,
                totalItems = Math.addExact(
                    session.request.manifest.files.size,
                    Math.addExact(expectedDirectories(session.request.manifest).size, 1),
                ),
            )
            forceCandidateFiles(
                session.paths.candidate,
                manifest = session.request.manifest,
                progress = flushProgress,
            )
            flushProgress.finish()
            // After flushing, the candidate must match the manifest's names and exact sizes before
            // it is published.
            if (!verifyTreeForCommit(
                    root = session.paths.candidate,
                    manifest = session.request.manifest,
                    phase = GameArchiveMaterializationCommitPhase.VERIFYING_CANDIDATE,
                )
            ) {
                return@runCatching failed(
                    GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                    retryable = false,
                )
            }
            val publishProgress = commitProgress(
                phase = GameArchiveMaterializationCommitPhase.PUBLISHING_DESTINATION,
                totalItems = 1,
            )
            // The boundary is rechecked right before the rename, and the destination must still be
            // absent, because disk state can change during the earlier phases.
            validateDestinationBoundary(destination, parent)
            require(!Files.exists(destination, LinkOption.NOFOLLOW_LINKS))
            try {
                // Candidate and destination share one parent, and the atomic move publishes the
                // whole tree at once or not at all.
                Files.move(
                    session.paths.candidate,
                    destination,
                    StandardCopyOption.ATOMIC_MOVE,
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // Without atomic rename support the candidate stays where it is and the commit
                // fails without retry.
                return@runCatching failed(
                    GameArchiveMaterializationFailureCode.LOCAL_IO,
                    retryable = false,
                )
            }
            // Forcing the parent makes the rename durable.
            forceDirectory(parent)
            publishProgress.itemCompleted()
            publishProgress.finish()
            if (!verifyTreeForCommit(
                    root = destination,
                    manifest = session.request.manifest,
                    phase = GameArchiveMaterializationCommitPhase.VERIFYING_DESTINATION,
                )
            ) {
                // Best-effort rollback of the published tree back to the candidate location.
                runCatching {
                    // The tree is moved back only if the candidate name is free; any failure of
                    // this rollback is ignored and the commit still reports INTEGRITY_FAILED.
                    if (!Files.exists(session.paths.candidate, LinkOption.NOFOLLOW_LINKS)) {
                        Files.move(
                            destination,
                            session.paths.candidate,
                            StandardCopyOption.ATOMIC_MOVE,
                        )
                        forceDirectory(parent)
                    }
                }
                return@runCatching failed(
                    GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                    retryable = false,
                )
            }
            // Only the journal and marker remain, because the candidate has become the
            // destination.
            removeRecoveryMetadata(session.paths)
            GameArchiveMaterializationResult.Completed(receipt)
        }.getOrElse { cause ->
            when (cause) {
                is CancellationException -> throw cause
                // Errors and other non-Exception throwables are rethrown rather than turned into
                // results.
                !is Exception -> throw cause
                is SecurityException -> failed(
                    GameArchiveMaterializationFailureCode.LOCAL_IO,
                    retryable = false,
                )
                is IllegalArgumentException -> failed(
                    GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                    retryable = false,
                )
                is IOException -> {
                    val space = TaskStorageSpace.fromNoSpace(
                        cause,
                        authorization.destination,
                        StorageSpacePhase.RESTORE,
                        usableSpaceBytes,
                    )
                    if (space != null) {
                        onSpaceRequired(space)
                        failed(
                            GameArchiveMaterializationFailureCode.SPACE_REQUIRED,
                            retryable = true,
                        )
                    } else {
                        failed(
                            GameArchiveMaterializationFailureCode.LOCAL_IO,
                            retryable = true,
                        )
                    }
                }
                else -> failed(
                    GameArchiveMaterializationFailureCode.LOCAL_IO,
                    retryable = true,
                )
            }
        }
    }

    // Completes a restore whose destination was already published: re-verifies the destination
    // against the manifest and removes any recovery artifacts. I/O errors map to SPACE_REQUIRED or
    // retryable LOCAL_IO, and every other exception to non-retryable LOCAL_IO.
    private suspend fun commitPublishedSession(
        session: PublishedSession,
    ): GameArchiveMaterializationResult = runCatching {
        validateBinding(session.request.restoreTaskId, session.request.manifest)
        val destination = authorization.destination
        if (!verifyTreeForCommit(
                root = destination,
                manifest = session.request.manifest,
                phase = GameArchiveMaterializationCommitPhase.VERIFYING_DESTINATION,
            )
        ) {
            return@runCatching failed(
                GameArchiveMaterializationFailureCode.INTEGRITY_FAILED,
                retryable = false,
            )
        }
        removeRecoveryArtifacts(session.paths)
        GameArchiveMaterializationResult.Completed(receipt(session.request.manifest))
    }.getOrElse { cause ->
        if (cause is CancellationException) {
            throw cause
        }
        if (cause !is Exception) {
            throw cause
        }
        if (cause is IOException) {
            val space = TaskStorageSpace.fromNoSpace(
                cause,
                authorization.destination,
                StorageSpacePhase.RESTORE,
                usableSpaceBytes,
            )
            if (space != null) {
                onSpaceRequired(space)
                return@getOrElse failed(
                    GameArchiveMaterializationFailureCode.SPACE_REQUIRED,
                    retryable = true,
                )
            }
            return@getOrElse failed(
                GameArchiveMaterializationFailureCode.LOCAL_IO,
                retryable = true,
            )
        }
        failed(GameArchiveMaterializationFailureCode.LOCAL_IO, retryable = false)
    }

    private companion object {
        /**
         * One mutex for every instance, so restores through different materializers are serialized
         * too.
         */
        val MATERIALIZATION_MUTEX = Mutex()
    }

    // The three recovery paths, the exact marker content, and the full hex binding digest that
    // each receipt repeats.
    private data class RecoveryPaths(
        val candidate: Path,
        val marker: Path,
        val journal: Path,
        val markerBytes: ByteArray,
        val bindingDigest: String,
    )
}

/**
 * Collects every directory under and including root, each of which must be a real directory and
 * not a symlink, then forces them deepest first by name count and calls the callback after each.
 */
private fun forceDirectoryTree(root: Path, onDirectoryForced: () -> Unit = {}) {
    val directories = mutableListOf<Path>()
    Files.walkFileTree(
        root,
        object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(
                directory: Path,
                attributes: BasicFileAttributes,
            ): FileVisitResult {
                require(attributes.isDirectory && !attributes.isSymbolicLink)
                directories.add(directory)
                return FileVisitResult.CONTINUE
            }
        },
    )
    directories.sortedByDescending(Path::getNameCount).forEach { directory ->
        forceDirectory(directory)
        onDirectoryForced()
    }
}

/**
 * Counts segments. Example: "a/b/c" gives 3.
 */
private fun pathDepth(path: String): Int = path.count { character -> character == '/' } + 1

/**
 * Every declared directory plus every ancestor of declared directories and files. Example: file
 * "a/b/c.txt" adds "a/b" and "a".
 */
private fun expectedDirectories(manifest: ArchiveManifest): Set<String> = buildSet {
    manifest.directories.forEach { directory ->
        add(directory.relativePath.value)
        addParentPaths(directory.relativePath.value)
    }
    manifest.files.forEach { file -> addParentPaths(file.relativePath.value) }
}

/**
 * Walks slashes from the end. Example: "a/b/c.txt" finds the slash at index 3 and adds "a/b", then
 * the one at index 1 and adds "a", then stops at -1; a slash at index 0 is never used.
 */
private fun MutableSet<String>.addParentPaths(relative: String) {
    var slash = relative.lastIndexOf('/')
    while (slash > 0) {
        add(relative.substring(0, slash))
        slash = relative.lastIndexOf('/', slash - 1)
    }
}

/**
 * Parses the path as portable, resolves it segment by segment, normalizes it, and requires the
 * result to lie strictly inside root; root itself is rejected.
 */
private fun resolvePortable(root: Path, relative: String): Path {
    val resolved =
        PortableRelativePath.parse(relative).value
            .split('/')
            .fold(root) { current, segment -> current.resolve(segment) }
            .toAbsolutePath()
            .normalize()
    require(resolved.startsWith(root) && resolved != root)
    return resolved
}

/**
 * Joins the segments of path relative to root with "/" and returns that string once it parses as a
 * PortableRelativePath.
 */
internal fun portableRelative(root: Path, path: Path): String {
    val relative =
        root.relativize(path.toAbsolutePath().normalize()).joinToString("/") { it.toString() }
    // Rejects paths that are not valid portable relative paths.
    PortableRelativePath.parse(relative)
    return relative
}

/**
 * Streams a regular file through SHA-256, reporting each read's byte count, and throws if the
 * file's size, time or key changed while it was hashed. Returns the lowercase hex digest value.
 */
internal fun hashFile(path: Path, onBytesRead: (Long) -> Unit): String {
    val before = ArchivePathSafety.requireExistingRegularFile(path)
    val digest = MessageDigest.getInstance("SHA-256")
    FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
        val buffer = ByteBuffer.allocate(256 * 1024)
        while (true) {
            buffer.clear()
            val read = channel.read(buffer)
            if (read < 0) break
            // A zero-byte read is retried; only end of stream ends the loop.
            if (read == 0) continue
            digest.update(buffer.array(), 0, read)
            onBytesRead(read.toLong())
        }
    }
    val after = ArchivePathSafety.requireExistingRegularFile(path)
    require(sameBasicIdentity(before, after))
    return Sha256Digest.parse(digest.digest().toLowerHex()).value
}

/**
 * Treats two attribute snapshots as the same file when regular-file flag, size, modification time
 * and file key all match. When the platform gives a null file key, both sides compare equal and
 * only the other fields tell files apart.
 */
private fun sameBasicIdentity(first: BasicFileAttributes, second: BasicFileAttributes): Boolean =
    first.isRegularFile == second.isRegularFile &&
        first.size() == second.size() &&
        first.lastModifiedTime() == second.lastModifiedTime() &&
        first.fileKey() == second.fileKey()

/**
 * Hashes the values in order with length prefixes, so ("ab", "c") and ("a", "bc") give different
 * digests.
 */
private fun bindingDigest(vararg values: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    values.forEach { value -> digest.updateCanonicalText(value) }
    return digest.digest().toLowerHex()
}

/**
 * Writes a 4-byte big-endian byte count, then the bytes. Example: "abc" adds 00 00 00 03 followed
 * by its three bytes.
 */
private fun MessageDigest.updateCanonicalText(value: String) {
    val bytes = value.toByteArray()
    update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
    update(bytes)
}

/**
 * Writes the value as 8 big-endian bytes.
 */
private fun MessageDigest.updateLong(value: Long) {
    update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(value).array())
}

/**
 * Receipt file name for an object id: the id value followed by ".applied".
 */
private fun appliedReceiptName(digest: ArchiveObjectId): String {
    return "${digest.value}.applied"
}

/**
 * Creates a file that must not already exist, writes all bytes despite partial writes, and forces
 * them to storage before closing.
 */
private fun writeNewFile(path: Path, bytes: ByteArray) {
    FileChannel.open(
        path,
        StandardOpenOption.CREATE_NEW,
        StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS,
    ).use { channel ->
        val buffer = ByteBuffer.wrap(bytes)
        while (buffer.hasRemaining()) channel.write(buffer)
        channel.force(true)
    }
}

/**
 * Forces a directory's entries to storage by opening it for reading.
 */
private fun forceDirectory(path: Path) {
    FileChannel.open(path, StandardOpenOption.READ).use { channel -> channel.force(true) }
}


/**
 * Wraps a code and retry flag as an open failure.
 */
private fun openFailed(
    code: GameArchiveMaterializationFailureCode,
    retryable: Boolean,
): GameArchiveIncrementalMaterializationOpenResult.Failed =
    GameArchiveIncrementalMaterializationOpenResult.Failed(code, retryable)

/**
 * Wraps a code and retry flag as a failed object state.
 */
private fun objectStateFailed(
    code: GameArchiveMaterializationFailureCode,
    retryable: Boolean,
): GameArchiveObjectMaterializationState.Failed =
    GameArchiveObjectMaterializationState.Failed(code, retryable)

/**
 * Wraps a code and retry flag as a failed object apply result.
 */
private fun objectFailed(
    code: GameArchiveMaterializationFailureCode,
    retryable: Boolean,
): GameArchiveObjectMaterializationResult.Failed =
    GameArchiveObjectMaterializationResult.Failed(code, retryable)

/**
 * Wraps a code and retry flag as a failed materialization result.
 */
private fun failed(
    code: GameArchiveMaterializationFailureCode,
    retryable: Boolean,
): GameArchiveMaterializationResult.Failed =
    GameArchiveMaterializationResult.Failed(
        code = code,
        retryable = retryable,
    )
