/*
 * Scans a source directory tree into a sorted list of entry snapshots, and can rescan it later to
 * confirm that nothing changed. scan walks the tree once without following links. It refuses
 * links, special files, hard-linked files, oversized input and clashing paths through rejectPlan,
 * and records each file and subdirectory with its root-relative path and identity. The entries are
 * then sorted by collision key and path. requireUnchanged compares that sorted list with a fresh
 * scan that uses the same root, observer and exclusion flag. Every scan, including the rescan,
 * first notifies the observer.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath
import java.io.IOException
import java.nio.file.FileVisitOption
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.EnumSet
import java.util.concurrent.CancellationException

/**
 * A sorted view of every file and folder under a source root, taken in one full scan,
 * that can later be checked against a fresh scan of the same root.
 */
internal class SourceTreeSnapshot private constructor(
    val root: Path,
    val entries: List<SourceEntrySnapshot>,
    private val validationObserver: SourceTreeValidationObserver,
    private val excludeRuntimeRecipe: Boolean,
) {
    /**
     * Both lists are built once from entries and keep its canonical order.
     */
    val files = entries.filter { it.identity.regularFile }
    val directories = entries.filter { it.identity.directory }

    /**
     * With no limits given, the rescan allows up to 1,000,000 entries and puts no bound on file or
     * total bytes.
     */
    fun requireUnchanged(limits: CaltaniaArchivePlanningLimits? = null) {
        val current = try {
            scan(
                root = root,
                limits = limits ?: CaltaniaArchivePlanningLimits(
                    maximumEntries = 1_000_000,
                    maximumFileBytes = Long.MAX_VALUE,
                    maximumArchiveBytes = Long.MAX_VALUE,
                ),
                validationObserver = validationObserver,
                excludeRuntimeRecipe = excludeRuntimeRecipe,
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown as it is, so a cancelled caller is not reported as a
            // changed source.
            throw error
        } catch (_: Exception) {
            // Any other exception from the rescan, such as an I/O error, is reported as a changed
            // source.
            rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
        }
        // Both lists are in canonical order, so they are compared element by element, and an
        // added, removed or differing entry counts as a change.
        if (entries != current.entries) {
            rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
        }
    }

    companion object {
        @Throws(IOException::class)
        fun scan(
            root: Path,
            limits: CaltaniaArchivePlanningLimits,
            validationObserver: SourceTreeValidationObserver,
            excludeRuntimeRecipe: Boolean,
        ): SourceTreeSnapshot {
            validationObserver.fullTreeScanStarted()
            // walkFileTree reports paths resolved from this normalized root, so relativize and the
            // equality tests against it match.
            val normalizedRoot = root.toAbsolutePath().normalize()
            try {
                ArchivePathSafety.requireExistingDirectory(normalizedRoot)
                ArchivePathSafety.requireNoSymlinkComponents(normalizedRoot)
            } catch (_: Exception) {
                rejectPlan(CaltaniaGameArchivePlanFailure.SYMBOLIC_LINK)
            }

            val entries = mutableListOf<SourceEntrySnapshot>()
            var totalBytes = 0L

            // rejectPlan never returns normally, so a rejected entry is never appended.
            fun add(path: Path, attributes: BasicFileAttributes, identity: SourceFileIdentity) {
                // The check runs before the append, so at most maximumEntries entries are kept,
                // counting directories as well as files; with a limit of 2, the third add is
                // rejected.
                if (entries.size >= limits.maximumEntries) {
                    rejectPlan(CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED)
                }
                val relative = normalizedRoot.relativize(path.toAbsolutePath().normalize())
                entries += SourceEntrySnapshot(
                    path = path.toAbsolutePath().normalize(),
                    relativePath = PortableRelativePath.parse(relative.joinToString("/") { it.toString() }),
                    identity = identity,
                )
            }

            // No FileVisitOption is passed, so links are not followed and are reported as
            // themselves; depth is unlimited.
            Files.walkFileTree(
                normalizedRoot,
                EnumSet.noneOf(FileVisitOption::class.java),
                Int.MAX_VALUE,
                object : SimpleFileVisitor<Path>() {
                    @Throws(IOException::class)
                    override fun preVisitDirectory(dir: Path, attributes: BasicFileAttributes): FileVisitResult {
                        // The root was checked above; this check covers every subdirectory found
                        // during the walk.
                        if (attributes.isSymbolicLink || !attributes.isDirectory) {
                            rejectPlan(CaltaniaGameArchivePlanFailure.SYMBOLIC_LINK)
                        }
                        if (excludeRuntimeRecipe && dir == normalizedRoot.resolve(".__winns_archive__")) {
                            // The archive metadata folder may hold only the small runtime recipe file;
                            // it is checked here but left out of the snapshot.
                            Files.newDirectoryStream(dir).use { entries ->
                                entries.forEach { child ->
                                    if (child.fileName.toString() != "runtime-v1.json" ||
                                        !Files.isRegularFile(child, LinkOption.NOFOLLOW_LINKS) ||
                                        Files.size(child) > 65536L
                                    ) {
                                        rejectPlan(CaltaniaGameArchivePlanFailure.PATH_COLLISION)
                                    }
                                }
                            }
                            // Skipping the subtree keeps the metadata folder and its recipe file
                            // out of the entries.
                            return FileVisitResult.SKIP_SUBTREE
                        }
                        // The root has no entry of its own, because its relative path would be
                        // empty.
                        if (dir != normalizedRoot) {
                            add(dir, attributes, SourceFileIdentity.read(dir, attributes))
                        }
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFile(file: Path, attributes: BasicFileAttributes): FileVisitResult {
                        if (attributes.isSymbolicLink) rejectPlan(CaltaniaGameArchivePlanFailure.SYMBOLIC_LINK)
                        if (!attributes.isRegularFile) rejectPlan(CaltaniaGameArchivePlanFailure.SPECIAL_FILE)
                        val identity = SourceFileIdentity.read(file, attributes)
                        // A null count means the platform did not report one, so only a known
                        // count above one is refused.
                        if (identity.hardLinkCount != null && identity.hardLinkCount > 1L) {
                            rejectPlan(CaltaniaGameArchivePlanFailure.HARD_LINK)
                        }
                        if (identity.sizeBytes > limits.maximumFileBytes) rejectPlan(CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED)
                        // addExact turns overflow into LIMIT_EXCEEDED; for example, Long.MAX_VALUE
                        // - 1 plus 2 would otherwise wrap to a negative total and pass the check
                        // below.
                        try {
                            totalBytes = Math.addExact(totalBytes, identity.sizeBytes)
                        } catch (_: ArithmeticException) {
                            rejectPlan(CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED)
                        }
                        if (totalBytes > limits.maximumArchiveBytes) rejectPlan(CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED)
                        add(file, attributes, identity)
                        return FileVisitResult.CONTINUE
                    }

                    // Any entry that cannot be read fails the whole scan instead of being skipped.
                    override fun visitFileFailed(file: Path, error: IOException): FileVisitResult =
                        rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
                },
            )

            // Sorting first by collision key puts any entries that share a key next to each other,
            // and the second key gives a fixed order for the comparison in requireUnchanged.
            val canonical = entries.sortedWith(compareBy({ it.relativePath.windowsCollisionKey }, { it.relativePath.value }))
            if (canonical.zipWithNext().any { (left, right) -> left.relativePath.windowsCollisionKey == right.relativePath.windowsCollisionKey }) {
                rejectPlan(CaltaniaGameArchivePlanFailure.PATH_COLLISION)
            }
            return SourceTreeSnapshot(normalizedRoot, canonical, validationObserver, excludeRuntimeRecipe)
        }
    }
}
