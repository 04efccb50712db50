/*
 * Turns one authorized save-path plan into a scan result: a state, an optional failure reason, and
 * the matching files with their identities. scan runs cheap checks first (freshness, scope,
 * isolation, rule kind, path normalization), then inspects the root and the path chain through
 * FileSafety, and only then compiles patterns and picks a single-file or directory walk. The
 * directory walk is a recursive local function that shares counters, a byte total and a set of
 * seen file keys, and stops by throwing ScanAbort. The failed, unknown and unsupported helpers map
 * a failure to a FAILED, UNKNOWN or UNSUPPORTED outcome.
 */
package dev.obnofen.data.save.scan

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.domain.catalog.SavePathKind
import dev.obnofen.data.save.authorization.AuthorizedSaveScanPlan
import dev.obnofen.data.save.authorization.SaveAuthorizationScope
import dev.obnofen.data.save.authorization.SaveFilesystemIsolation
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Per-file, total-byte and total-entry caps come from limits, while the plan's own maxEntries and
 * maxDepth add per-rule caps; nowEpochMillis is read once per scan to check plan freshness.
 */
internal class SavePlanScanner(
    private val limits: SaveExecutionLimits,
    private val nowEpochMillis: () -> Long,
) {
    fun scan(plan: AuthorizedSaveScanPlan): PlanScanResult {
        // Freshness is checked before any filesystem access, so an expired plan never touches
        // disk.
        if (!plan.isFresh(nowEpochMillis())) {
            return failed(plan, SaveScanFailure.AUTHORIZATION_EXPIRED)
        }
        if (plan.scope != SaveAuthorizationScope.FILESYSTEM) {
            return unsupported(
                plan,
                if (plan.scope == SaveAuthorizationScope.STEAM_USER_DATA) {
                    SaveScanFailure.UNSUPPORTED_SCOPE
                } else {
                    SaveScanFailure.UNSUPPORTED_SCOPE
                },
            )
        }
        if (plan.filesystemIsolation != SaveFilesystemIsolation.APP_PRIVATE_EXCLUSIVE_TREE) {
            return failed(plan, SaveScanFailure.UNSAFE_PATH)
        }
        if (plan.plan.kind == SavePathKind.REGISTRY || plan.plan.kind == SavePathKind.UNKNOWN) {
            return unsupported(plan, SaveScanFailure.UNSUPPORTED_RULE)
        }
        // Both paths must already be absolute and normalized, so relative paths or ".." segments
        // are rejected rather than resolved. Path.startsWith compares whole name elements, so a
        // root of /a/b does not contain /a/bc.
        if (plan.allowedRoot != plan.allowedRoot.toAbsolutePath().normalize() ||
            plan.targetPath != plan.targetPath.toAbsolutePath().normalize() ||
            !plan.targetPath.startsWith(plan.allowedRoot)
        ) {
            return failed(plan, SaveScanFailure.UNSAFE_PATH)
        }

        // A null result means the root chain passed; any non-null inspection ends the scan, even
        // Directory or RegularFile.
        FileSafety.inspectAbsoluteDirectoryChain(plan.allowedRoot)?.let { rootInspection ->
            return when (rootInspection) {
                PathInspection.Missing,
                is PathInspection.Unavailable,
                -> unknown(plan, SaveScanFailure.ROOT_UNAVAILABLE)
                PathInspection.SymbolicLink -> failed(plan, SaveScanFailure.SYMBOLIC_LINK)
                PathInspection.UnverifiableIdentity -> failed(plan, SaveScanFailure.UNVERIFIABLE_IDENTITY)
                PathInspection.Special,
                PathInspection.Directory,
                is PathInspection.RegularFile,
                PathInspection.MultipleHardLinks,
                -> failed(
                    plan,
                    when (rootInspection) {
                        PathInspection.MultipleHardLinks -> SaveScanFailure.HARD_LINK
                        else -> SaveScanFailure.UNSAFE_PATH
                    },
                )
            }
        }
        // Here a missing target is a normal MISSING outcome, not a failure, because the save may
        // simply not exist yet.
        FileSafety.inspectPathChain(plan.allowedRoot, plan.targetPath)?.let { unsafe ->
            return when (unsafe) {
                PathInspection.Missing -> PlanScanResult(
                    SaveRuleScanOutcome(plan.plan.ruleId, SaveRuleScanState.MISSING),
                )
                PathInspection.SymbolicLink -> failed(plan, SaveScanFailure.SYMBOLIC_LINK)
                PathInspection.Special -> failed(plan, SaveScanFailure.SPECIAL_FILE)
                PathInspection.MultipleHardLinks -> failed(plan, SaveScanFailure.HARD_LINK)
                PathInspection.UnverifiableIdentity -> failed(plan, SaveScanFailure.UNVERIFIABLE_IDENTITY)
                is PathInspection.Unavailable -> unknown(plan, SaveScanFailure.ROOT_UNAVAILABLE)
                is PathInspection.Directory,
                is PathInspection.RegularFile,
                -> failed(plan, SaveScanFailure.UNSAFE_PATH)
            }
        }

        // Patterns are compiled before the kind dispatch, so a bad exclude fails with
        // INVALID_PATTERN even for a single-file plan.
        val patterns = try {
            SafePatternSet.compile(plan.plan.glob, plan.plan.excludes)
        } catch (_: IllegalArgumentException) {
            return failed(plan, SaveScanFailure.INVALID_PATTERN)
        }
        return when (plan.plan.kind) {
            // A FILE rule that carries a glob is treated as a directory walk filtered by that
            // glob.
            SavePathKind.FILE -> if (plan.plan.glob == null) {
                scanFilePlan(plan)
            } else {
                scanDirectoryPlan(plan, patterns)
            }
            SavePathKind.DIRECTORY -> scanDirectoryPlan(plan, patterns)
            SavePathKind.REGISTRY,
            SavePathKind.UNKNOWN,
            -> unsupported(plan, SaveScanFailure.UNSUPPORTED_RULE)
        }
    }

    private fun scanFilePlan(plan: AuthorizedSaveScanPlan): PlanScanResult {
        // A single-file plan has nothing to exclude, so any exclude list is rejected as an invalid
        // pattern.
        if (plan.plan.excludes.isNotEmpty()) return failed(plan, SaveScanFailure.INVALID_PATTERN)
        return when (val inspection = FileSafety.inspect(plan.targetPath)) {
            PathInspection.Missing -> PlanScanResult(
                SaveRuleScanOutcome(plan.plan.ruleId, SaveRuleScanState.MISSING),
            )
            is PathInspection.RegularFile -> {
                if (inspection.identity.sizeBytes > limits.maximumFileBytes) {
                    return failed(plan, SaveScanFailure.BYTE_LIMIT)
                }
                // The logical path uses only the file name, so the target /root/game/save.dat maps
                // to rules/<namespace>/save.dat.
                val logical = logicalPath(plan, plan.targetPath.fileName?.toString() ?: return failed(plan, SaveScanFailure.UNPORTABLE_PATH))
                    ?: return failed(plan, SaveScanFailure.UNPORTABLE_PATH)
                PlanScanResult(
                    SaveRuleScanOutcome(
                        ruleId = plan.plan.ruleId,
                        state = SaveRuleScanState.READY,
                        matchedFileCount = 1,
                        matchedBytes = inspection.identity.sizeBytes,
                    ),
                    listOf(
                        ScannedSaveFile(
                            plan = plan,
                            sourcePath = plan.targetPath,
                            logicalPath = logical,
                            identity = inspection.identity,
                        ),
                    ),
                    visitedEntryCount = 1,
                )
            }
            PathInspection.Directory -> failed(plan, SaveScanFailure.UNEXPECTED_FILE_TYPE)
            PathInspection.SymbolicLink -> failed(plan, SaveScanFailure.SYMBOLIC_LINK)
            PathInspection.Special -> failed(plan, SaveScanFailure.SPECIAL_FILE)
            PathInspection.MultipleHardLinks -> failed(plan, SaveScanFailure.HARD_LINK)
            PathInspection.UnverifiableIdentity -> failed(plan, SaveScanFailure.UNVERIFIABLE_IDENTITY)
            is PathInspection.Unavailable -> unknown(plan, SaveScanFailure.INACCESSIBLE)
        }
    }

    /**
     * The target must itself be a directory before enumeration starts; every other inspection
     * returns at once without listing anything.
     */
    private fun scanDirectoryPlan(
        plan: AuthorizedSaveScanPlan,
        patterns: SafePatternSet,
    ): PlanScanResult {
        when (val inspection = FileSafety.inspect(plan.targetPath)) {
            PathInspection.Missing -> return PlanScanResult(
                SaveRuleScanOutcome(plan.plan.ruleId, SaveRuleScanState.MISSING),
            )
            PathInspection.Directory -> Unit
            is PathInspection.RegularFile -> return failed(plan, SaveScanFailure.UNEXPECTED_FILE_TYPE)
            PathInspection.SymbolicLink -> return failed(plan, SaveScanFailure.SYMBOLIC_LINK)
            PathInspection.Special -> return failed(plan, SaveScanFailure.SPECIAL_FILE)
            PathInspection.MultipleHardLinks -> return failed(plan, SaveScanFailure.HARD_LINK)
            PathInspection.UnverifiableIdentity -> return failed(plan, SaveScanFailure.UNVERIFIABLE_IDENTITY)
            is PathInspection.Unavailable -> return unknown(plan, SaveScanFailure.INACCESSIBLE)
        }
        return enumerateDirectory(plan, patterns)
    }

    /**
     * The walk accumulates into files, totalEntries, totalBytes and seenIdentities, which are
     * shared across all recursion levels. Any limit or safety breach throws ScanAbort, which
     * unwinds the whole recursion to the single catch below, so a partial file list is never
     * returned.
     */
    private fun enumerateDirectory(
        plan: AuthorizedSaveScanPlan,
        patterns: SafePatternSet,
    ): PlanScanResult {
        val files = mutableListOf<ScannedSaveFile>()
        var totalEntries = 0
        var totalBytes = 0L
        val seenIdentities = mutableSetOf<Any>()

        fun walk(directory: Path, relativeDirectory: String, currentDepth: Int) {
            val entries = try {
                // Entries are sorted by name so entry counting, limit trips and abort order are
                // the same on every run.
                Files.newDirectoryStream(directory).use { stream ->
                    stream.toList().sortedWith(compareBy { it.fileName.toString() })
                }
            } catch (exception: IOException) {
                throw ScanAbort(SaveScanFailure.INACCESSIBLE, unknown = true, exception)
            } catch (exception: SecurityException) {
                throw ScanAbort(SaveScanFailure.INACCESSIBLE, unknown = true, exception)
            }

            for (entry in entries) {
                // Every entry counts, including excluded ones and those past the depth limit, so a
                // large excluded tree can still trip ENTRY_LIMIT.
                totalEntries++
                if (totalEntries > plan.plan.maxEntries || totalEntries > limits.maximumTotalEntries) {
                    throw ScanAbort(SaveScanFailure.ENTRY_LIMIT)
                }
                val relativePath = if (relativeDirectory.isEmpty()) {
                    entry.fileName.toString()
                } else {
                    "$relativeDirectory/${entry.fileName}"
                }
                // Direct children of the target are at depth 1. With maxDepth 1, a file at
                // slot/save.dat has depth 2, so it aborts with DEPTH_LIMIT unless the excludes
                // cover it, in which case it is only skipped.
                val entryDepth = currentDepth + 1
                if (entryDepth > plan.plan.maxDepth) {
                    if (!patterns.excluded(relativePath)) {
                        throw ScanAbort(SaveScanFailure.DEPTH_LIMIT)
                    }
                    continue
                }
                when (val inspection = FileSafety.inspect(entry)) {
                    is PathInspection.RegularFile -> {
                        // Two entries with the same file key are the same underlying file reached
                        // twice, which is treated as a hard link.
                        if (!seenIdentities.add(inspection.identity.fileKey)) {
                            throw ScanAbort(SaveScanFailure.HARD_LINK)
                        }
                        // The per-file size cap applies before the include test, so an oversized
                        // file that the glob would not pick still aborts the scan.
                        if (inspection.identity.sizeBytes > limits.maximumFileBytes) {
                            throw ScanAbort(SaveScanFailure.BYTE_LIMIT)
                        }
                        if (patterns.includes(relativePath)) {
                            // Only included files add to the byte total; addBytes turns Long
                            // overflow into BYTE_LIMIT instead of wrapping.
                            totalBytes = addBytes(totalBytes, inspection.identity.sizeBytes)
                            if (totalBytes > limits.maximumTotalBytes) {
                                throw ScanAbort(SaveScanFailure.BYTE_LIMIT)
                            }
                            val logical = logicalPath(plan, relativePath)
                                ?: throw ScanAbort(SaveScanFailure.UNPORTABLE_PATH)
                            files += ScannedSaveFile(
                                plan = plan,
                                sourcePath = entry,
                                logicalPath = logical,
                                identity = inspection.identity,
                            )
                        }
                    }
                    PathInspection.Directory -> {
                        // A non-recursive plan reads only the top level, and excluded directories
                        // are never opened, so their contents are neither counted nor checked.
                        if (plan.plan.recursive && !patterns.excluded(relativePath)) {
                            walk(entry, relativePath, entryDepth)
                        }
                    }
                    // The entry was listed a moment ago but is now gone, so the tree changed
                    // during the scan.
                    PathInspection.Missing -> throw ScanAbort(SaveScanFailure.SOURCE_CHANGED)
                    PathInspection.SymbolicLink -> throw ScanAbort(SaveScanFailure.SYMBOLIC_LINK)
                    PathInspection.Special -> throw ScanAbort(SaveScanFailure.SPECIAL_FILE)
                    PathInspection.MultipleHardLinks -> throw ScanAbort(SaveScanFailure.HARD_LINK)
                    PathInspection.UnverifiableIdentity ->
                        throw ScanAbort(SaveScanFailure.UNVERIFIABLE_IDENTITY)
                    is PathInspection.Unavailable ->
                        throw ScanAbort(SaveScanFailure.INACCESSIBLE, unknown = true, inspection.error)
                }
            }
        }

        return try {
            walk(plan.targetPath, "", 0)
            // A walk that finds entries but matches none yields EMPTY, which is separate from
            // MISSING for an absent target.
            if (files.isEmpty()) {
                PlanScanResult(SaveRuleScanOutcome(plan.plan.ruleId, SaveRuleScanState.EMPTY))
            } else {
                PlanScanResult(
                    outcome = SaveRuleScanOutcome(
                        ruleId = plan.plan.ruleId,
                        state = SaveRuleScanState.READY,
                        matchedFileCount = files.size,
                        matchedBytes = totalBytes,
                    ),
                    files = files.sortedBy { it.logicalPath.windowsCollisionKey },
                    visitedEntryCount = totalEntries,
                )
            }
        } catch (abort: ScanAbort) {
            // Abort reasons raised by an I/O error, a SecurityException or an Unavailable
            // inspection carry unknown = true and become UNKNOWN; every other abort becomes
            // FAILED.
            if (abort.unknown) unknown(plan, abort.failure) else failed(plan, abort.failure)
        }
    }

    /**
     * Every logical path is prefixed with rules/ and the rule's namespace, so files from different
     * rules cannot share a logical path. Returns null when PortableRelativePath.parse rejects the
     * result.
     */
    private fun logicalPath(
        plan: AuthorizedSaveScanPlan,
        sourceRelativePath: String,
    ): PortableRelativePath? = try {
        PortableRelativePath.parse("rules/${ruleNamespace(plan.plan.ruleId)}/$sourceRelativePath")
    } catch (_: IllegalArgumentException) {
        null
    }

    /**
     * Math.addExact throws on Long overflow, and that overflow is reported the same way as going
     * over the byte cap.
     */
    private fun addBytes(left: Long, right: Long): Long = try {
        Math.addExact(left, right)
    } catch (_: ArithmeticException) {
        throw ScanAbort(SaveScanFailure.BYTE_LIMIT)
    }

    /**
     * FAILED marks a definite rejection of the plan or its files.
     */
    private fun failed(
        plan: AuthorizedSaveScanPlan,
        failure: SaveScanFailure,
    ): PlanScanResult = PlanScanResult(
        SaveRuleScanOutcome(plan.plan.ruleId, SaveRuleScanState.FAILED, failure = failure),
    )

    /**
     * UNKNOWN is used where the filesystem could not be read, so the real state of the save could
     * not be determined.
     */
    private fun unknown(
        plan: AuthorizedSaveScanPlan,
        failure: SaveScanFailure,
    ): PlanScanResult = PlanScanResult(
        SaveRuleScanOutcome(plan.plan.ruleId, SaveRuleScanState.UNKNOWN, failure = failure),
    )

    /**
     * UNSUPPORTED marks plans whose scope or rule kind this scanner does not handle.
     */
    private fun unsupported(
        plan: AuthorizedSaveScanPlan,
        failure: SaveScanFailure,
    ): PlanScanResult = PlanScanResult(
        SaveRuleScanOutcome(plan.plan.ruleId, SaveRuleScanState.UNSUPPORTED, failure = failure),
    )
}
