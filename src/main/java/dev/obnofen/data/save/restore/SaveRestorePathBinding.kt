/*
 * Turns snapshot entry paths shaped like rules/<namespace>/<rest> into absolute restore
 * destinations taken from scan plans. bind first checks the inputs as a whole. For each entry it
 * finds the plan by the namespace of that plan's rule id, asks snapshotPathAllowed whether the
 * plan would have captured the rest, and resolves it under the plan's target while keeping it
 * inside the allowed root. Any single failure rejects the whole batch, so callers get either a
 * complete binding list or nothing.
 */
package dev.obnofen.data.save.restore

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.domain.catalog.SavePathKind
import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.data.save.scan.SafePatternSet
import dev.obnofen.data.save.scan.ruleNamespace
import java.nio.file.Path
import java.util.Locale

/**
 * Binds every selected snapshot entry to a destination derived from an already planned rule; the
 * snapshot path only selects the rule and the path beneath its target.
 */
internal object SaveRestorePathBinding {
    /**
     * Maps snapshot entries to plan-bound destinations, or rejects all of them together. Every
     * destination must be unique case-insensitively.
     */
    fun bind(
        plans: Collection<SaveScanPlan>,
        relativePaths: Collection<PortableRelativePath>,
    ): SaveRestorePathBindingResult {
        if (plans.isEmpty() || relativePaths.isEmpty()) return SaveRestorePathBindingResult.Rejected
        // Repeated rule ids, or two entries with the same windowsCollisionKey, reject the batch
        // before any path is examined.
        if (plans.map { it.ruleId }.distinct().size != plans.size) return SaveRestorePathBindingResult.Rejected
        if (relativePaths.map { it.windowsCollisionKey }.distinct().size != relativePaths.size) {
            return SaveRestorePathBindingResult.Rejected
        }
        // If two plans produce the same namespace, associateBy keeps the later one.
        val plansByNamespace = plans.associateBy { plan -> ruleNamespace(plan.ruleId) }
        val bound = mutableListOf<BoundSaveRestorePath>()
        val destinationKeys = mutableSetOf<String>()
        // Sorting by windowsCollisionKey gives the bound list a fixed order that does not depend
        // on the order of the input collection.
        for (relativePath in relativePaths.sortedBy { it.windowsCollisionKey }) {
            val segments = relativePath.value.split('/')
            // For example, "rules/abc/saves/slot1.dat" splits into rules, abc and saves/slot1.dat,
            // while "rules/abc" has only two segments and is rejected.
            if (segments.size < 3 || segments[0] != "rules") return SaveRestorePathBindingResult.Rejected
            val plan = plansByNamespace[segments[1]] ?: return SaveRestorePathBindingResult.Rejected
            val matchedPath = segments.drop(2).joinToString("/")
            // The entry must be one the plan itself would have captured.
            if (!snapshotPathAllowed(plan, matchedPath)) return SaveRestorePathBindingResult.Rejected
            val allowedRoot = path(plan.allowedRoot) ?: return SaveRestorePathBindingResult.Rejected
            val targetPath = path(plan.targetPath) ?: return SaveRestorePathBindingResult.Rejected
            // The plan's target must lie inside its allowed root.
            if (!targetPath.startsWith(allowedRoot)) return SaveRestorePathBindingResult.Rejected
            // Directory plans and globbed file plans restore many entries beneath targetPath, but
            // a plain file plan restores its single entry onto targetPath itself.
            val expandsTargetDirectory =
                plan.kind == SavePathKind.DIRECTORY ||
                    (plan.kind == SavePathKind.FILE && plan.glob != null)
            val destinationPath = if (expandsTargetDirectory) {
                targetPath.resolve(matchedPath).normalize()
            } else {
                targetPath
            }
            // normalize can collapse ".." segments, so the result is rechecked against allowedRoot
            // and targetPath. The ROOT-locale lowercase key rejects two entries that land on the
            // same destination when case is ignored.
            if (!destinationPath.startsWith(allowedRoot) ||
                (expandsTargetDirectory && !destinationPath.startsWith(targetPath)) ||
                !destinationKeys.add(destinationPath.toString().lowercase(Locale.ROOT))
            ) {
                return SaveRestorePathBindingResult.Rejected
            }
            bound += BoundSaveRestorePath(
                relativePath = relativePath,
                ruleId = plan.ruleId,
                allowedRoot = allowedRoot,
                destinationPath = destinationPath,
            )
        }
        return SaveRestorePathBindingResult.Bound(bound)
    }

    private fun snapshotPathAllowed(plan: SaveScanPlan, matchedPath: String): Boolean {
        // A plan that follows symbolic links is never restorable, and an empty remainder never
        // matches.
        if (matchedPath.isEmpty() || plan.followSymbolicLinks) return false
        val directoryExpansion = plan.kind == SavePathKind.DIRECTORY ||
            (plan.kind == SavePathKind.FILE && plan.glob != null)
        if (!directoryExpansion) {
            // For example, a target /home/u/save.dat accepts only "save.dat", and only when the
            // plan has no excludes.
            return plan.kind == SavePathKind.FILE &&
                plan.excludes.isEmpty() &&
                matchedPath == path(plan.targetPath)?.fileName?.toString()
        }
        // Depth is the segment count, so "a/b.sav" has depth 2, and a non-recursive plan accepts
        // depth 1 only.
        val depth = matchedPath.split('/').size
        if (depth > plan.maxDepth || (!plan.recursive && depth != 1)) return false
        // A glob or exclude that SafePatternSet rejects with IllegalArgumentException counts as
        // not allowed instead of escaping bind.
        val patterns = try {
            SafePatternSet.compile(plan.glob, plan.excludes)
        } catch (_: IllegalArgumentException) {
            return false
        }
        return patterns.includes(matchedPath)
    }

    // Accepts only absolute, already normalized paths; anything else yields null.
    private fun path(value: String): Path? = try {
        // "/saves/../x" fails the equality with its normalized form, and strings that Path.of
        // cannot parse also end in null.
        Path.of(value).takeIf { it.isAbsolute && it == it.normalize() }
    } catch (_: Exception) {
        null
    }
}
