/*
 * Checks a signed release envelope and turns its JSON payload into a typed ReleasePayload. The
 * steps run in a fixed order: size, algorithm, release type and domain, key lookup, cross-checks
 * between envelope and payload, expiry, the run-profile environment check, the ECDSA signature,
 * and finally field extraction. Any failure, whether from require, check or an explicit throw, is
 * caught by runCatching and returned as a failed Result rather than thrown.
 */
package dev.obnofen.data.catalog

import java.security.PublicKey
import java.security.Signature
import java.util.Base64

object ReleaseVerifier {
    fun verify(
        envelope: ReleaseEnvelope,
        trustedPublicKeys: Map<String, PublicKey>,
        currentTimeEpochMillis: Long = System.currentTimeMillis()
    ): Result<ReleasePayload> = runCatching {
        // Size guard
        val payloadBytes = envelope.payloadJson.toByteArray(Charsets.UTF_8)
        // The limit applies to the UTF-8 byte length of the raw payload text, not its character
        // count.
        require(payloadBytes.size <= 67108864) {
            "Payload size ${payloadBytes.size} exceeds maximum 67108864"
        }

        // Algorithm selection
        require(envelope.algorithm == "ECDSA-P256-SHA256") {
            "Unsupported signature algorithm: '${envelope.algorithm}', expected 'ECDSA-P256-SHA256'"
        }

        // Domain separation
        val expectedReleaseType = runCatching {
            // Enum valueOf throws for any name that is not an exact, case-sensitive constant, so
            // the wrapper replaces that error with one naming the bad value.
            ReleaseType.valueOf(envelope.releaseType)
        }.getOrElse { throw IllegalArgumentException("Unknown releaseType: '${envelope.releaseType}'") }

        // The envelope's domain must equal the one fixed by its release type, so a signature
        // cannot be replayed under a different release type.
        require(envelope.domain == expectedReleaseType.domain) {
            "Domain mismatch: envelope domain '${envelope.domain}' does not match expected '${expectedReleaseType.domain}'"
        }

        // Key trust check
        val publicKey = trustedPublicKeys[envelope.keyId]
            ?: throw IllegalArgumentException("Untrusted or unknown signing keyId: ${envelope.keyId}")

        // Canonical JSON parsed map
        val payloadMap = CanonicalJson.parse(envelope.payloadJson) as? Map<*, *>
            ?: throw IllegalArgumentException("Payload is not a JSON object")

        // Verify payload domain matches envelope domain
        val payloadDomain = payloadMap["domain"]?.toString()
        // A payload without a "domain" key passes; only a present, differing value is rejected.
        if (payloadDomain != null && payloadDomain != envelope.domain) {
            throw IllegalArgumentException(
                "Payload domain '$payloadDomain' does not match envelope domain '${envelope.domain}'"
            )
        }

        // Verify payload releaseType matches envelope releaseType
        val payloadReleaseType = payloadMap["releaseType"]?.toString()
        if (payloadReleaseType != null && payloadReleaseType != envelope.releaseType) {
            throw IllegalArgumentException(
                "Payload releaseType '$payloadReleaseType' does not match envelope releaseType '${envelope.releaseType}'"
            )
        }

        // Verify expiry (only if expiresAtEpochMillis > 0)
        val expiresAt = (payloadMap["expiresAtEpochMillis"] as? Number)?.toLong() ?: 0L
        // A missing, non-numeric or zero expiresAtEpochMillis means the payload never expires. For
        // example, with expiresAt 1000, a current time of 1000 passes and 1001 fails.
        if (expiresAt > 0L) {
            check(currentTimeEpochMillis <= expiresAt) {
                "Release payload expired at $expiresAt, current $currentTimeEpochMillis"
            }
        }

        // RunProfiles protected environment variable check before signature check
        val runProfiles = (payloadMap["runProfiles"] as? List<*>)
            ?.mapNotNull { it as? Map<*, *> }
            ?: emptyList()

        // This rejection happens before the signature is checked, so a profile that tries to
        // override a protected variable is refused even when it is validly signed.
        for (profile in runProfiles) {
            @Suppress("UNCHECKED_CAST")
            val protectedVar = CatalogRunProfileParser.firstProtectedEnvironmentVariable(profile as Map<String, Any?>)
            if (protectedVar != null) {
                throw SecurityException("Protected environment variable '$protectedVar' cannot be overridden in runProfile")
            }
        }

        // Cryptographic signature verification
        val canonicalPayloadString = CanonicalJson.canonicalize(payloadMap)
        // The signature is checked against the canonicalized re-serialization of the parsed map,
        // not the raw payloadJson text. Verification therefore depends on canonicalize producing
        // the same bytes the signer signed.
        val canonicalPayloadBytes = canonicalPayloadString.toByteArray(Charsets.UTF_8)
        // Malformed Base64 throws IllegalArgumentException here, which surfaces as a failed
        // Result.
        val signatureBytes = Base64.getDecoder().decode(envelope.signature)

        val verifier = Signature.getInstance("SHA256withECDSA")
        verifier.initVerify(publicKey)
        verifier.update(canonicalPayloadBytes)
        val isVerified = verifier.verify(signatureBytes)
        if (!isVerified) {
            throw SecurityException("Cryptographic signature verification failed for key ${envelope.keyId}")
        }

        // Parse typed entities
        val releaseId = payloadMap["releaseId"]?.toString() ?: ""
        val sequenceNumber = (payloadMap["sequenceNumber"] as? Number)?.toLong() ?: 0L
        val previousDigest = payloadMap["previousDigest"]?.toString() ?: ""
        val issuedAtEpochMillis = (payloadMap["issuedAtEpochMillis"] as? Number)?.toLong() ?: 0L
        val expiresAtEpochMillis = expiresAt

        // filterIsInstance silently drops any list element that is not a JSON object.
        val catalogEntries = (payloadMap["catalogEntries"] as? List<*>)
            ?.filterIsInstance<Map<*, *>>() ?: emptyList()

        val runtimePacks = (payloadMap["runtimePacks"] as? List<*>)
            ?.filterIsInstance<Map<*, *>>() ?: emptyList()

        val tombstones = (payloadMap["tombstones"] as? List<*>)
            ?.filterIsInstance<Map<*, *>>()?.map { t ->
                TombstoneRecord(
                    targetId = t["targetId"]?.toString() ?: "",
                    targetType = t["targetType"]?.toString() ?: "",
                    reason = t["reason"]?.toString() ?: "",
                    revokedAtEpochMillis = (t["revokedAtEpochMillis"] as? Number)?.toLong() ?: 0L
                )
            } ?: emptyList()

        // A checkpoint is null when the key is absent or is not an object; in that case the
        // tombstone manager skips its revocation-count check.
        val checkpoint = (payloadMap["checkpoint"] as? Map<*, *>)?.let { c ->
            CheckpointInfo(
                checkpointSeq = (c["checkpointSeq"] as? Number)?.toLong() ?: 0L,
                totalRevocations = (c["totalRevocations"] as? Number)?.toInt() ?: 0,
                rootDigest = c["rootDigest"]?.toString() ?: ""
            )
        }

        ReleasePayload(
            releaseType = envelope.releaseType,
            domain = envelope.domain,
            algorithm = envelope.algorithm,
            keyId = envelope.keyId,
            releaseId = releaseId,
            sequenceNumber = sequenceNumber,
            previousDigest = previousDigest,
            issuedAtEpochMillis = issuedAtEpochMillis,
            expiresAtEpochMillis = expiresAtEpochMillis,
            catalogEntries = catalogEntries,
            runProfiles = runProfiles,
            runtimePacks = runtimePacks,
            tombstones = tombstones,
            checkpoint = checkpoint
        )
    }
}
