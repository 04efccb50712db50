/*
 * Reduces a scan plan to one SHA-256 subject by feeding each plan field into the digest builder in
 * a fixed order. A grant matches a plan only when its stored subject equals this digest, so the
 * field order and encoding must stay stable.
 */
package dev.obnofen.data.save.authorization

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.domain.catalog.SaveScanPlan

/** Builds the SHA-256 subject that a grant must match for a given scan plan. */
object SaveAuthorizationSubjects {
    fun forPlan(plan: SaveScanPlan): Sha256Digest = DigestBuilder("WINNS_SAVE_SCAN_PLAN").apply {
        integer(plan.containerId)
        text(plan.ruleId)
        long(plan.metadataRevision)
        text(plan.allowedRoot)
        text(plan.targetPath)
        text(plan.kind.name)
        nullableText(plan.glob)
        bool(plan.recursive)
        // The exclude count is written before the entries, and the entries are written in list
        // order.
        integer(plan.excludes.size)
        plan.excludes.forEach { text(it) }
        text(plan.observation.name)
        integer(plan.maxDepth)
        integer(plan.maxEntries)
        bool(plan.followSymbolicLinks)
        nullableText(plan.installationAuthorizationId)
    }.finish()
}
