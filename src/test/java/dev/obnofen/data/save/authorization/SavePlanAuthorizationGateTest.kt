/*
 * Tests SavePlanAuthorizationGate.authorize through a helper that passes a matching grant,
 * CAPTURE_SOURCE, TOKEN and NOW unless a test overrides one of them. A matching plan gets an
 * authorized plan carrying the plan's subject digest, fresh until the grant's expiry. Plans that
 * break the structural rules are refused as UNSAFE_PLAN even when offered a grant for the original
 * plan. Each grant mismatch gets its own denial reason.
 */
package dev.obnofen.data.save.authorization

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.data.save.SaveTestPlans
import dev.obnofen.data.save.SaveTestPlans.NOW
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SavePlanAuthorizationGateTest {
    /**
     * Used only as text inside the plan; nothing is created on disk.
     */
    private val root = java.nio.file.Path.of("/data/user/0/app/files/rootfs/home/xuser-7/.wine")
    private val plan = SaveTestPlans.plan(root, root.resolve("drive_c/users/xuser/Saved Games/Game"))

    private fun authorize(
        plan: SaveScanPlan,
        grant: SaveAuthorizationGrant = SaveTestPlans.grant(plan),
        purpose: SaveAuthorizationPurpose = SaveAuthorizationPurpose.CAPTURE_SOURCE,
        token: String = SaveTestPlans.TOKEN,
    ) = runBlocking {
        SavePlanAuthorizationGate.authorize(plan, purpose, OpaqueSaveAuthorizationToken(token), SaveTestPlans.verifier(grant), NOW)
    }

    private fun rejected(reason: SaveAuthorizationDenial) = PlanAuthorizationResult.Rejected(reason)

    @Test
    fun aSafePlanWithAMatchingGrantIsAuthorizedUntilItsExpiry() {
        val authorized = (authorize(plan) as PlanAuthorizationResult.Authorized).plan
        assertEquals(SaveAuthorizationSubjects.forPlan(plan), authorized.subjectSha256)
        // Freshness ends at expiry exclusive: EXPIRES - 1 is fresh, EXPIRES is not.
        assertTrue(authorized.isFresh(SaveTestPlans.EXPIRES - 1))
        assertTrue(!authorized.isFresh(SaveTestPlans.EXPIRES))
    }

    @Test
    fun unsafePlansAreRefusedBeforeTheVerifierIsAsked() {
        // Rejected cases: a target outside the root, a "." segment, a relative root, and a sibling
        // whose name merely starts with the root text.
        val outside = plan.copy(targetPath = "/data/user/0/app/files/other")
        val dotted = plan.copy(targetPath = "${plan.allowedRoot}/./drive_c")
        val relative = plan.copy(allowedRoot = "rootfs/home", targetPath = "rootfs/home/x")
        val sibling = plan.copy(targetPath = "${plan.allowedRoot}2/drive_c")
        // Also refused: following symbolic links, depth 65 against the default 16, and a blank
        // rule id. The grant is for the unmodified plan, yet the expected reason is UNSAFE_PLAN,
        // not WRONG_SUBJECT, so plan checks decide first.
        listOf(outside, dotted, relative, sibling, plan.copy(followSymbolicLinks = true), plan.copy(maxDepth = 65), plan.copy(ruleId = " "))
            .forEach { unsafe -> assertEquals(rejected(SaveAuthorizationDenial.UNSAFE_PLAN), authorize(unsafe, SaveTestPlans.grant(plan))) }
    }

    @Test
    fun eachGrantMismatchIsRefusedWithItsReason() {
        assertEquals(rejected(SaveAuthorizationDenial.DENIED), authorize(plan, token = "another-token-value"))
        // The grant is for CAPTURE_SOURCE, so a request for RESTORE_STAGING is refused.
        assertEquals(rejected(SaveAuthorizationDenial.WRONG_PURPOSE), authorize(plan, purpose = SaveAuthorizationPurpose.RESTORE_STAGING))
        // Expiry is inclusive: a grant that ends exactly now is already expired.
        assertEquals(rejected(SaveAuthorizationDenial.EXPIRED), authorize(plan, SaveTestPlans.grant(plan, expiresAt = NOW)))
        val otherSubject = Sha256Digest.ofBytes("another plan".toByteArray())
        assertEquals(rejected(SaveAuthorizationDenial.WRONG_SUBJECT), authorize(plan, SaveTestPlans.grant(plan, subject = otherSubject)))
        // A plan edited after the grant was issued no longer matches its subject.
        assertEquals(rejected(SaveAuthorizationDenial.WRONG_SUBJECT), authorize(plan.copy(recursive = false), SaveTestPlans.grant(plan)))
        // A grant with no filesystem isolation is refused.
        assertEquals(rejected(SaveAuthorizationDenial.INSUFFICIENT_ISOLATION), authorize(plan, SaveTestPlans.grant(plan, isolation = null)))
        // A grant rooted at an ancestor of the plan's root still counts as the wrong root.
        assertEquals(rejected(SaveAuthorizationDenial.WRONG_ROOT), authorize(plan, SaveTestPlans.grant(plan, root = "/data/user/0/app/files")))
        // The grant is rebuilt from the bound plan, so its subject matches and only the
        // authorization id ("private-grant" against "install-1") differs.
        val bound = plan.copy(installationAuthorizationId = "install-1")
        assertEquals(rejected(SaveAuthorizationDenial.WRONG_AUTHORIZATION_ID), authorize(bound, SaveTestPlans.grant(bound)))
    }
}
