/*
 * Decides whether a save scan plan may run for a purpose by matching it against the grant a token
 * resolves to. The plan's excludes are snapshotted first, and that snapshot is validated and
 * hashed before the verifier is asked. The grant must then match on expiry, subject hash, purpose,
 * isolation, the optional authorization id and the canonical root, and only then is the plan
 * wrapped as authorized. Every failed check returns Rejected with a specific denial.
 */
package dev.obnofen.data.save.authorization

import dev.obnofen.core.domain.catalog.SavePathKind
import dev.obnofen.core.domain.catalog.SaveScanPlan
import java.nio.file.Path
import java.util.concurrent.CancellationException

object SavePlanAuthorizationGate {
    suspend fun authorize(
        plan: SaveScanPlan,
        purpose: SaveAuthorizationPurpose,
        token: OpaqueSaveAuthorizationToken,
        verifier: SaveAuthorizationVerifier,
        nowEpochMillis: Long,
    ): PlanAuthorizationResult {
        // Restore staging is never authorized here, and a negative clock is rejected as well.
        if (purpose == SaveAuthorizationPurpose.RESTORE_STAGING || nowEpochMillis < 0) {
            return PlanAuthorizationResult.Rejected(SaveAuthorizationDenial.WRONG_PURPOSE)
        }
        // The copy means the plan that is validated, hashed and returned cannot change through the
        // caller's list. A collection that throws maps to UNSAFE_PLAN, while cancellation still
        // propagates.
        val safePlan = try {
            plan.copy(excludes = immutableCopy(plan.excludes))
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: RuntimeException) {
            return PlanAuthorizationResult.Rejected(SaveAuthorizationDenial.UNSAFE_PLAN)
        }
        // This returns the canonical root and target; null stops the call before the verifier is
        // consulted.
        val canonical = validatePlan(safePlan)
            ?: return PlanAuthorizationResult.Rejected(SaveAuthorizationDenial.UNSAFE_PLAN)
        val subject = SaveAuthorizationSubjects.forPlan(safePlan)
        val verification = verifier.verify(token)
        return when (verification) {
            is SaveAuthorizationVerification.Denied -> PlanAuthorizationResult.Rejected(verification.reason)
            is SaveAuthorizationVerification.Granted -> {
                val grant = verification.grant
                when {
                    // The checks run in order, so a grant that is wrong in several ways reports
                    // the first one. Expiry is inclusive: expiresAt 1000 with now at 1000 is
                    // already EXPIRED.
                    grant.expiresAtEpochMillis <= nowEpochMillis -> rejected(SaveAuthorizationDenial.EXPIRED)
                    grant.subjectSha256 != subject -> rejected(SaveAuthorizationDenial.WRONG_SUBJECT)
                    grant.purpose != purpose -> rejected(SaveAuthorizationDenial.WRONG_PURPOSE)
                    grant.scope == SaveAuthorizationScope.FILESYSTEM &&
                        grant.filesystemIsolation != SaveFilesystemIsolation.APP_PRIVATE_EXCLUSIVE_TREE ->
                        rejected(SaveAuthorizationDenial.INSUFFICIENT_ISOLATION)
                    // A plan without an installation authorization id accepts any grant id.
                    safePlan.installationAuthorizationId != null &&
                        safePlan.installationAuthorizationId != grant.authorizationId ->
                        rejected(SaveAuthorizationDenial.WRONG_AUTHORIZATION_ID)
                    // A grant root that is not itself canonical parses to null and so never equals
                    // the plan's root.
                    canonicalAbsolute(grant.canonicalAllowedRoot) != canonical.first -> rejected(SaveAuthorizationDenial.WRONG_ROOT)
                    else -> PlanAuthorizationResult.Authorized(
                        AuthorizedSaveScanPlan(safePlan, subject, purpose, grant.scope, grant.filesystemIsolation,
                            canonical.first, canonical.second, grant.expiresAtEpochMillis)
                    )
                }
            }
        }
    }

    private fun rejected(reason: SaveAuthorizationDenial): PlanAuthorizationResult.Rejected =
        PlanAuthorizationResult.Rejected(reason)

    /**
     * An IllegalArgumentException raised during validation counts as a failed check.
     */
    private fun validatePlan(plan: SaveScanPlan): Pair<Path, Path>? = try { validatedPaths(plan) } catch (_: IllegalArgumentException) {
        null
    }

    private fun validatedPaths(plan: SaveScanPlan): Pair<Path, Path>? {
        // Reject plans with invalid identifiers, revisions, limits, symlink following or kinds.
        if (plan.containerId <= 0 || plan.ruleId.isBlank() || plan.ruleId.length > 512 ||
            plan.ruleId.any(Character::isISOControl) || plan.metadataRevision <= 0 ||
            plan.maxDepth !in 0..64 || plan.maxEntries !in 1..100_000 || plan.excludes.size > 1_000 ||
            plan.followSymbolicLinks ||
            plan.kind !in setOf(SavePathKind.FILE, SavePathKind.DIRECTORY, SavePathKind.REGISTRY,
                SavePathKind.UNKNOWN)
        ) {
            return null
        }
        val root = canonicalAbsolute(plan.allowedRoot) ?: return null
        // Containment compares whole name elements, so /saves/x is inside /saves, /saves2 is not,
        // and a target equal to the root passes.
        val target = canonicalAbsolute(plan.targetPath) ?: return null
        // Lexical containment check only; no path is resolved on disk.
        return if (!target.startsWith(root)) null else root to target
    }
}
