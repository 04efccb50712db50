/*
 * Authorizes a batch of save plans. Each plan gets its own random token and goes through
 * SavePlanAuthorizationGate with a verifier that grants only that token. Plans are handled in
 * ruleId order. An inactive lease, a root outside the private files directory, or a non-Authorized
 * gate result discards the whole batch and returns null. Every grant in one call shares the issue
 * time and expiry computed before the loop.
 */
package com.caltania.winns.backup.save

import android.content.Context

import dev.obnofen.core.domain.catalog.SaveScanPlan
import dev.obnofen.data.save.authorization.AuthorizedSaveScanPlan
import dev.obnofen.data.save.authorization.OpaqueSaveAuthorizationToken
import dev.obnofen.data.save.authorization.PlanAuthorizationResult
import dev.obnofen.data.save.authorization.SaveAuthorizationGrant
import dev.obnofen.data.save.authorization.SaveAuthorizationPurpose
import dev.obnofen.data.save.authorization.SaveAuthorizationScope
import dev.obnofen.data.save.authorization.SaveAuthorizationSubjects
import dev.obnofen.data.save.authorization.SaveAuthorizationVerification
import dev.obnofen.data.save.authorization.SaveAuthorizationVerifier
import dev.obnofen.data.save.authorization.SaveFilesystemIsolation
import dev.obnofen.data.save.authorization.SavePlanAuthorizationGate

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Runs the save authorization gate for app-private plans with a verifier that
 * accepts only a fresh random token per plan.
 *
 * The token is compared in constant time and the grant expires two hours after
 * issue. Plans outside the private tree remain unauthorized.
 */
internal class AppPrivateSavePlanAuthorizer(
    context: Context,
    private val clockMillis: () -> Long = System::currentTimeMillis,
    private val random: SecureRandom = SecureRandom(),
) {
    private val policy = AppPrivateSavePlanPolicy(context)

    suspend fun authorize(
        plans: Collection<SaveScanPlan>,
        purpose: SaveAuthorizationPurpose,
        lease: SaveOperationLease,
    ): List<AuthorizedSaveScanPlan>? {
        // These early exits mean a non-null result is never empty.
        if (!lease.isActive ||
            purpose == SaveAuthorizationPurpose.RESTORE_STAGING ||
            plans.isEmpty()
        ) return null
        val issuedAtMillis = clockMillis()
        // A negative clock is refused. addExact throws on overflow, which returns null; for
        // example, an issue time of 1_000 gives an expiry of 7_201_000.
        if (issuedAtMillis < 0L) return null
        val expiresAtMillis = runCatching {
            Math.addExact(issuedAtMillis, TOKEN_LIFETIME_MILLIS)
        }.getOrElse { return null }

        val authorized = mutableListOf<AuthorizedSaveScanPlan>()
        // Sorting makes the processing order independent of the caller's collection order.
        for (plan in plans.sortedBy { it.ruleId }) {
            // The lease is checked again before each plan, so a lease that ends mid-batch stops
            // the whole batch.
            if (!lease.isActive) return null
            // A null result means the root is not absolute, not normalized, or not under the app's
            // files directory.
            val allowedRoot = policy.canonicalPrivateRoot(plan.allowedRoot) ?: return null
            val expectedSubject = SaveAuthorizationSubjects.forPlan(plan)
            val tokenMaterial = randomToken()
            val token = OpaqueSaveAuthorizationToken(tokenMaterial)
            // The verifier captures this plan's token material, subject, root and expiry, so it
            // grants nothing for a token issued to another plan or call.
            val verifier = object : SaveAuthorizationVerifier {
                override suspend fun verify(token: OpaqueSaveAuthorizationToken): SaveAuthorizationVerification {
                    if (!constantTimeEqual(tokenMaterial, token.value)) {
                        return SaveAuthorizationVerification.Denied()
                    }
                    // Without an installation authorization id, the id becomes "private-" followed
                    // by the first 32 characters of the subject value.
                    return SaveAuthorizationVerification.Granted(
                        SaveAuthorizationGrant(
                            authorizationId = plan.installationAuthorizationId
                                ?: "private-${expectedSubject.value.take(32)}",
                            subjectSha256 = expectedSubject,
                            purpose = purpose,
                            scope = SaveAuthorizationScope.FILESYSTEM,
                            filesystemIsolation =
                                SaveFilesystemIsolation.APP_PRIVATE_EXCLUSIVE_TREE,
                            canonicalAllowedRoot = allowedRoot.toString(),
                            expiresAtEpochMillis = expiresAtMillis,

                        ),
                    )
                }
            }
            val result = SavePlanAuthorizationGate.authorize(
                plan,
                purpose,
                token,
                verifier,
                issuedAtMillis,
            )
            // Any result other than Authorized ends the call with null, discarding the plans
            // already collected.
            authorized += (result as? PlanAuthorizationResult.Authorized)?.plan ?: return null
        }
        return authorized
    }

    private fun randomToken(): String {
        // 32 random bytes encode to 43 base64url characters without padding, and the byte array is
        // zeroed after encoding.
        val bytes = ByteArray(32)
        random.nextBytes(bytes)
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        bytes.fill(0)
        return token
    }

    /**
     * Tokens are base64url, so ASCII encoding keeps their bytes exact, and MessageDigest.isEqual
     * returns false for any length mismatch.
     */
    private fun constantTimeEqual(expected: String, presented: String): Boolean =
        MessageDigest.isEqual(expected.toByteArray(Charsets.US_ASCII), presented.toByteArray(Charsets.US_ASCII))

    private companion object {
        // Two hours, which is 7_200_000 milliseconds.
        const val TOKEN_LIFETIME_MILLIS = 2L * 60L * 60L * 1_000L
    }
}
