/*
 * Turns a request's authorized plans into either one content-verified snapshot record or a
 * NoSnapshot carrying per-rule outcomes. capture runs a fixed sequence: request checks, a scan of
 * every plan, group-wide path and size checks, hashing of each file, then streaming each hashed
 * chunk into the blob store and verifying it. A full rescan and rehash follow before the manifest
 * is built. Plan freshness is rechecked with the injected clock before and during reads and at
 * completion, so expiry at any of these points ends the capture with no snapshot.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.save.LocalSaveBlobStore
import dev.obnofen.core.backup.save.SaveBlobExtent
import dev.obnofen.core.backup.save.SaveBlobPutRequest
import dev.obnofen.core.backup.save.SaveBlobPutResult
import dev.obnofen.core.backup.save.SaveBlobVerifyResult
import dev.obnofen.core.backup.save.SaveCaptureComponent
import dev.obnofen.core.backup.save.SaveCaptureConsistency
import dev.obnofen.core.backup.save.SaveCaptureGroup
import dev.obnofen.core.backup.save.SaveCaptureState
import dev.obnofen.core.backup.save.SaveFile
import dev.obnofen.core.backup.save.SaveLogicalRoot
import dev.obnofen.core.backup.save.SaveSnapshotHealth
import dev.obnofen.core.backup.save.SaveSnapshotHealthState
import dev.obnofen.core.backup.save.SaveSnapshotManifest
import dev.obnofen.core.backup.save.SaveSnapshotRecord
import dev.obnofen.core.backup.save.SaveVerificationLevel
import dev.obnofen.data.save.authorization.AuthorizedSaveScanPlan
import dev.obnofen.data.save.authorization.SaveAuthorizationPurpose
import dev.obnofen.data.save.scan.PlanScanResult
import dev.obnofen.data.save.scan.SaveExecutionLimits
import dev.obnofen.data.save.scan.SavePlanScanner
import dev.obnofen.data.save.scan.SaveRuleScanOutcome
import dev.obnofen.data.save.scan.SaveRuleScanState
import dev.obnofen.data.save.scan.SaveScanFailure
import dev.obnofen.data.save.scan.ScannedSaveFile

import java.util.concurrent.CancellationException

/**
 * The clock is passed to the scanner and used for each freshness check here, so one test clock
 * controls every expiry decision in a capture.
 */
internal class SaveCaptureExecutor(
    private val blobStore: LocalSaveBlobStore,
    private val limits: SaveExecutionLimits = SaveExecutionLimits(),
    private val nowEpochMillis: () -> Long = System::currentTimeMillis
) {
    suspend fun capture(request: SaveCaptureRequest): SaveCaptureResult {
        // Too many plans fails before any scanning, and noSnapshot marks every rule FAILED with
        // ENTRY_LIMIT.
        if (request.plans.size > limits.maximumPlans) return noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.ENTRY_LIMIT)
        // Plans authorized for any other purpose are refused outright and reported for every rule
        // as UNSAFE_PATH.
        if (request.plans.any { it.purpose != SaveAuthorizationPurpose.CAPTURE_SOURCE }) {
            return noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.UNSAFE_PATH)
        }
        val startedAt = nowEpochMillis()
        // A negative clock reading is rejected before it can become the capture group's start
        // time.
        if (startedAt < 0L) return noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.INTERNAL_VALIDATION)
        val scanner = SavePlanScanner(limits, nowEpochMillis)
        val scans = scanAll(scanner, request.plans)
        // If any plan ended in a non-ready state, the scan outcomes are returned as they are, so
        // each rule keeps its own state and failure.
        terminalFor(scans.map { it.outcome })?.let { return SaveCaptureResult.NoSnapshot(it, scans.map { scan -> scan.outcome }) }
        val files = scans.flatMap { it.files }
        // No files across all plans gives EMPTY rather than an empty snapshot.
        if (files.isEmpty()) return SaveCaptureResult.NoSnapshot(SaveCaptureTerminalState.EMPTY, scans.map { it.outcome })
        // Collisions and duplicated sources are checked across the whole group, because each plan
        // was scanned separately.
        validateGroupSources(files)?.let { return noSnapshot(request, SaveCaptureTerminalState.FAILED, it) }
        // Entry counts are summed as Long so that many large per-plan counts cannot overflow Int.
        val totalEntries = scans.sumOf { it.visitedEntryCount.toLong() }
        if (totalEntries > limits.maximumTotalEntries) return noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.ENTRY_LIMIT)
        // A byte total that overflows Long makes safeSum return null, which fails as BYTE_LIMIT.
        val totalBytes = safeSum(files.map { it.identity.sizeBytes })
            ?: return noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.BYTE_LIMIT)
        if (files.size > limits.maximumTotalEntries || totalBytes > limits.maximumTotalBytes) {
            return noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.BYTE_LIMIT)
        }
        val reader = StableFileReader(limits)
        val hashed = ArrayList<HashedSaveFile>()
        // Hashing runs in windowsCollisionKey order, so the scanner's file order does not decide
        // which file is read or fails first.
        for (file in files.sortedBy { it.logicalPath.windowsCollisionKey }) {
            // Freshness is checked before each file, and the same check is handed to the reader as
            // a callback.
            if (!file.plan.isFresh(nowEpochMillis())) {
                return failedRule(request, scans.map { it.outcome }, file.plan.plan.ruleId, SaveScanFailure.AUTHORIZATION_EXPIRED)
            }
            when (val result = reader.hash(file) { file.plan.isFresh(nowEpochMillis()) }) {
                is FileHashResult.Failure -> return failedRule(request, scans.map { it.outcome }, file.plan.plan.ruleId, result.reason)
                is FileHashResult.Success -> hashed += result.file
            }
        }
        // Second pass: each file's chunks go to the blob store in order and become extents only
        // once they are stored and verified.
        val finalFiles = ArrayList<SaveFile>()
        for (file in hashed) {
            val ruleId = file.scanned.plan.plan.ruleId
            val extents = ArrayList<SaveBlobExtent>()
            // offset is the byte position of the current chunk within the file; chunks of 4096 and
            // 1000 bytes start at 0 and 4096, and offset ends at 5096.
            var offset = 0L
            for (blob in file.chunks) {
                // The source is built from the scanned path and identity, the running offset, the
                // chunk descriptor and a freshness callback.
                val source = reader.source(
                    path = file.scanned.sourcePath,
                    expectedIdentity = file.scanned.identity,
                    baseOffset = offset,
                    blob = blob
                ) { file.scanned.plan.isFresh(nowEpochMillis()) }
                // The two typed IO exceptions keep their specific reason, cancellation is rethrown
                // so it is not recorded as a blob failure, and any other exception counts as
                // BLOB_FAILURE.
                val written = try {
                    blobStore.put(SaveBlobPutRequest(blob, source))
                } catch (e: AuthorizationExpiredIOException) {
                    return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.AUTHORIZATION_EXPIRED)
                } catch (e: SourceChangedIOException) {
                    return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.SOURCE_CHANGED)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (e: Exception) {
                    return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.BLOB_FAILURE)
                }
                if (written !is SaveBlobPutResult.Stored && written !is SaveBlobPutResult.AlreadyPresentVerified) {
                    // Rehash the source to tell a store failure apart from a source that changed underneath.
                    val sourceResult = reader.hash(file.scanned) { file.scanned.plan.isFresh(nowEpochMillis()) }
                    if (sourceResult is FileHashResult.Failure && sourceResult.reason == SaveScanFailure.AUTHORIZATION_EXPIRED) {
                        return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.AUTHORIZATION_EXPIRED)
                    }
                    // unchanged needs a successful rehash with the same digest and chunk list; a
                    // rehash that fails for any reason other than expiry is reported as
                    // SOURCE_CHANGED.
                    val confirmed = sourceResult as? FileHashResult.Success
                    val unchanged = confirmed != null &&
                        confirmed.file.sha256 == file.sha256 && confirmed.file.chunks == file.chunks
                    return failedRule(request, scans.map { it.outcome }, ruleId, if (unchanged) SaveScanFailure.BLOB_FAILURE else SaveScanFailure.SOURCE_CHANGED)
                }
                val reference = when (written) {
                    is SaveBlobPutResult.Stored -> written.blob
                    is SaveBlobPutResult.AlreadyPresentVerified -> written.blob
                    else -> null
                }
                // The store must return exactly the descriptor that was requested; any other
                // reference is treated as corruption.
                if (reference != blob) return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.BLOB_CORRUPT)
                // Freshness is checked between the write and the verify and again after the
                // verify, so expiry during either store call stops the capture.
                if (!file.scanned.plan.isFresh(nowEpochMillis())) return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.AUTHORIZATION_EXPIRED)
                val verification = try {
                    blobStore.verify(blob)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (e: Exception) {
                    return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.BLOB_FAILURE)
                }
                if (!file.scanned.plan.isFresh(nowEpochMillis())) return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.AUTHORIZATION_EXPIRED)
                when (verification) {
                    is SaveBlobVerifyResult.Verified -> {
                        // Verification must report the same descriptor before the chunk is turned
                        // into an extent.
                        if (verification.blob != blob) return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.BLOB_CORRUPT)
                        extents += SaveBlobExtent(blob, 0L, offset, blob.sizeBytes)
                        // addExact turns an offset overflow into BYTE_LIMIT instead of letting it
                        // wrap negative.
                        offset = try { Math.addExact(offset, blob.sizeBytes) } catch (e: ArithmeticException) {
                            return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.BYTE_LIMIT)
                        }
                    }
                    // Corrupt or missing blobs give BLOB_CORRUPT, while an unavailable store gives
                    // BLOB_FAILURE, which keeps storage outages apart from bad data.
                    SaveBlobVerifyResult.Corrupt, SaveBlobVerifyResult.Missing ->
                        return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.BLOB_CORRUPT)
                    is SaveBlobVerifyResult.Unavailable ->
                        return failedRule(request, scans.map { it.outcome }, ruleId, SaveScanFailure.BLOB_FAILURE)
                }
            }
            // Each file is recorded under the CUSTOM root with its scanned logical path, scanned
            // size and whole-file digest.
            finalFiles += SaveFile(
                logicalRoot = SaveLogicalRoot.CUSTOM,
                relativePath = file.scanned.logicalPath,
                sizeBytes = file.scanned.identity.sizeBytes,
                sha256 = file.sha256,
                extents = extents
            )
        }
        // Scan and hash again to make sure nothing changed while the blobs were stored.
        val rescans = scanAll(scanner, request.plans)
        // A non-ready rescan state, or any difference in the sorted signatures, means the tree
        // changed after hashing, including files that were added, removed, resized or retouched.
        if (terminalFor(rescans.map { it.outcome }) != null || scanSignatures(rescans) != scanSignatures(scans)) {
            // Expiry seen in any rescan outcome takes priority over SOURCE_CHANGED.
            val failure = if (rescans.any { it.outcome.failure == SaveScanFailure.AUTHORIZATION_EXPIRED }) {
                SaveScanFailure.AUTHORIZATION_EXPIRED
            } else {
                SaveScanFailure.SOURCE_CHANGED
            }
            return noSnapshot(request, SaveCaptureTerminalState.FAILED, failure)
        }
        // Metadata can match while content differs, so each file is rehashed and both its digest
        // and its chunk list are compared with the first hash.
        for (file in hashed) {
            when (val after = reader.hash(file.scanned) { file.scanned.plan.isFresh(nowEpochMillis()) }) {
                is FileHashResult.Failure -> return failedRule(request, scans.map { it.outcome }, file.scanned.plan.plan.ruleId, after.reason)
                is FileHashResult.Success ->
                    if (after.file.sha256 != file.sha256 || after.file.chunks != file.chunks) {
                        return failedRule(request, scans.map { it.outcome }, file.scanned.plan.plan.ruleId, SaveScanFailure.SOURCE_CHANGED)
                    }
            }
        }
        // maxOf keeps completedAt from falling before startedAt if the clock steps back.
        val completedAt = maxOf(startedAt, nowEpochMillis())
        // Every plan must still be fresh at the completion time that goes into the manifest.
        if (request.plans.any { !it.isFresh(completedAt) }) return noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.AUTHORIZATION_EXPIRED)
        return try {
            val sourceRevision = sourceRevisionSha256(request.plans.map { it.subjectSha256 }, finalFiles)
            val captureGroup = SaveCaptureGroup.create(
                captureGroupId = request.captureGroupId,
                state = SaveCaptureState.COMPLETE,
                consistency = SaveCaptureConsistency.CRASH_CONSISTENT,
                components = setOf(SaveCaptureComponent.FILE_TREE),
                sourceRevisionSha256 = sourceRevision,
                startedAtEpochMillis = startedAt,
                completedAtEpochMillis = completedAt
            )
            val manifest = SaveSnapshotManifest.create(
                snapshotId = request.snapshotId,
                vaultId = request.vaultId,
                gameId = request.gameId,
                sourceDeviceId = request.sourceDeviceId,
                compatibilityGroup = request.compatibilityGroup,
                captureProfileId = request.captureProfileId,
                captureProfileRevision = request.plans.singleMetadataRevision(),
                parentSnapshotIds = request.parentSnapshotIds,
                captureGroup = captureGroup,
                files = finalFiles,
                createdAtEpochMillis = completedAt
            )
            // The snapshot is marked healthy at content-hash level because every chunk was
            // verified and every file rehashed above; lastKnownGood starts false.
            val health = SaveSnapshotHealth(
                snapshotId = request.snapshotId,
                state = SaveSnapshotHealthState.HEALTHY,
                verificationLevel = SaveVerificationLevel.CONTENT_HASH_VERIFIED,
                checkedAtEpochMillis = completedAt,
                lastKnownGood = false
            )
            val record = SaveSnapshotRecord(manifest, health)
            val evidence = SaveProtectionEvidence(SaveSnapshotRecord(manifest, health), request.plans.map { it.subjectSha256 })
            // Rules that scanned READY are reported as CAPTURED, and other states pass through
            // unchanged.
            SaveCaptureResult.Complete(
                snapshot = record,
                protectionEvidence = evidence,
                outcomes = scans.map { scan ->
                    if (scan.outcome.state == SaveRuleScanState.READY) {
                        scan.outcome.copy(state = SaveRuleScanState.CAPTURED)
                    } else {
                        scan.outcome
                    }
                }
            )
        } catch (e: IllegalArgumentException) {
            noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.INTERNAL_VALIDATION)
        } catch (e: ArithmeticException) {
            noSnapshot(request, SaveCaptureTerminalState.FAILED, SaveScanFailure.BYTE_LIMIT)
        }
    }

    /**
     * Plans are scanned in ruleId order, so the first scan and the rescan produce outcomes in the
     * same order.
     */
    private fun scanAll(scanner: SavePlanScanner, plans: List<AuthorizedSaveScanPlan>): List<PlanScanResult> =
        plans.sortedBy { it.plan.ruleId }.map { scanner.scan(it) }

    /**
     * Returns the most severe state found, checking FAILED, UNKNOWN, UNSUPPORTED and then MISSING;
     * for example, one MISSING rule and one UNKNOWN rule give UNKNOWN, and null means none of
     * these occurred.
     */
    private fun terminalFor(outcomes: List<SaveRuleScanOutcome>): SaveCaptureTerminalState? = when {
        outcomes.any { it.state == SaveRuleScanState.FAILED } -> SaveCaptureTerminalState.FAILED
        outcomes.any { it.state == SaveRuleScanState.UNKNOWN } -> SaveCaptureTerminalState.UNKNOWN
        outcomes.any { it.state == SaveRuleScanState.UNSUPPORTED } -> SaveCaptureTerminalState.UNSUPPORTED
        outcomes.any { it.state == SaveRuleScanState.MISSING } -> SaveCaptureTerminalState.MISSING
        else -> null
    }

    /**
     * Checks absolute normalized source paths and logical paths for clashes that differ only in
     * case, then rejects two entries that share one file key even when they are reached by
     * different paths.
     */
    private fun validateGroupSources(files: List<ScannedSaveFile>): SaveScanFailure? {
        if (hasWindowsPathCollision(files.map { it.sourcePath.toAbsolutePath().normalize().toString() })) {
            return SaveScanFailure.WINDOWS_PATH_COLLISION
        }
        if (hasWindowsPathCollision(files.map { it.logicalPath.value })) return SaveScanFailure.WINDOWS_PATH_COLLISION
        val uniqueKeys = LinkedHashSet<Any>()
        files.forEach { if (!uniqueKeys.add(it.identity.fileKey)) return SaveScanFailure.DUPLICATE_SOURCE }
        return null
    }

    /**
     * Builds one NUL-joined string per file from the plan subject, both paths, size, modification
     * time and file key, then sorts the strings so scan order does not matter and any changed
     * field breaks equality.
     */
    private fun scanSignatures(scans: List<PlanScanResult>): List<String> =
        scans.flatMap { it.files }.map { file ->
            listOf(
                file.plan.subjectSha256.value,
                file.sourcePath.toAbsolutePath().normalize().toString(),
                file.logicalPath.value,
                file.identity.sizeBytes.toString(),
                file.identity.modifiedAt.toString(),
                file.identity.fileKey.toString()
            ).joinToString("\u0000")
        }.sorted()

    /**
     * Marks only the failing rule as FAILED with its reason, while the other rules keep their scan
     * outcomes, so the result shows which rule stopped the capture.
     */
    private fun failedRule(
        request: SaveCaptureRequest,
        outcomes: List<SaveRuleScanOutcome>,
        ruleId: String,
        failure: SaveScanFailure
    ): SaveCaptureResult.NoSnapshot {
        val updated = outcomes.map {
            if (it.ruleId == ruleId) {
                it.copy(state = SaveRuleScanState.FAILED, failure = failure)
            } else {
                it
            }
        }
        return SaveCaptureResult.NoSnapshot(SaveCaptureTerminalState.FAILED, updated)
    }

    /**
     * Used for request-wide failures: every plan gets the same FAILED outcome and any scan results
     * are dropped.
     */
    private fun noSnapshot(
        request: SaveCaptureRequest,
        state: SaveCaptureTerminalState,
        failure: SaveScanFailure
    ): SaveCaptureResult.NoSnapshot = SaveCaptureResult.NoSnapshot(
        state,
        request.plans.map {
            SaveRuleScanOutcome(it.plan.ruleId, SaveRuleScanState.FAILED, failure = failure)
        }
    )
}
