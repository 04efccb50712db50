/*
 * Shared fixtures for the save tests. plan builds a scan plan with fixed container and revision
 * values. grant builds a grant matched to a plan, and verifier hands back that grant only for
 * TOKEN. authorized runs the real authorization gate at NOW, so later stages get a genuine
 * authorized plan. MemoryBlobStore stands in for the blob store: it reads each put source in full,
 * checks its digest and keys the bytes by that digest, with a hook that runs before every put.
 */
package dev.obnofen.data.save

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.LocalSaveBlobStore
import dev.obnofen.core.backup.save.SaveBlobDescriptor
import dev.obnofen.core.backup.save.SaveBlobPutRequest
import dev.obnofen.core.backup.save.SaveBlobPutResult
import dev.obnofen.core.backup.save.SaveBlobReadRequest
import dev.obnofen.core.backup.save.SaveBlobReadResult
import dev.obnofen.core.backup.save.SaveBlobVerifyResult
import dev.obnofen.core.domain.catalog.SaveLocationObservation
import dev.obnofen.core.domain.catalog.SavePathKind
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
import java.nio.file.Path

/** Plans, grants and an in-memory blob store shared by the save pipeline tests. */
object SaveTestPlans {
    /**
     * Fixed clock; grants end at EXPIRES, one minute later, and isFresh is already false at
     * EXPIRES itself.
     */
    const val NOW = 1_000_000L
    const val EXPIRES = NOW + 60_000L
    const val TOKEN = "token-material-for-one-plan"

    /**
     * Defaults describe a recursive directory plan with depth 16 and 10_000 entries; tests
     * override only what they probe.
     */
    fun plan(
        root: Path,
        target: Path,
        kind: SavePathKind = SavePathKind.DIRECTORY,
        glob: String? = null,
        recursive: Boolean = true,
        excludes: List<String> = emptyList(),
        maxDepth: Int = 16,
        maxEntries: Int = 10_000,
        ruleId: String = "rule.saves",
    ) = SaveScanPlan(
        containerId = 7,
        ruleId = ruleId,
        metadataRevision = 3L,
        allowedRoot = root.toString(),
        targetPath = target.toString(),
        kind = kind,
        glob = glob,
        recursive = recursive,
        excludes = excludes,
        observation = SaveLocationObservation.DIRECTORY,
        maxDepth = maxDepth,
        maxEntries = maxEntries,
    )

    /** A verifier that grants exactly [grant] for [TOKEN] and denies any other token. */
    fun verifier(grant: SaveAuthorizationGrant) = object : SaveAuthorizationVerifier {
        // Any token other than TOKEN is denied, which the gate reports as DENIED.
        override suspend fun verify(token: OpaqueSaveAuthorizationToken): SaveAuthorizationVerification =
            if (token.value == TOKEN) SaveAuthorizationVerification.Granted(grant) else SaveAuthorizationVerification.Denied()
    }

    /**
     * The subject defaults to the digest of the plan as passed in, so a plan copied after the
     * grant no longer matches it; an expiresAt of NOW gives an already expired grant.
     */
    fun grant(
        plan: SaveScanPlan,
        root: String = plan.allowedRoot,
        subject: Sha256Digest = SaveAuthorizationSubjects.forPlan(plan),
        purpose: SaveAuthorizationPurpose = SaveAuthorizationPurpose.CAPTURE_SOURCE,
        isolation: SaveFilesystemIsolation? = SaveFilesystemIsolation.APP_PRIVATE_EXCLUSIVE_TREE,
        expiresAt: Long = EXPIRES,
        authorizationId: String = "private-grant",
    ) = SaveAuthorizationGrant(authorizationId, subject, purpose, SaveAuthorizationScope.FILESYSTEM, isolation, root, expiresAt)

    /**
     * The cast throws if the gate rejects, so a fixture plan that fails authorization surfaces as
     * a ClassCastException and not as an assertion failure.
     */
    suspend fun authorized(plan: SaveScanPlan): AuthorizedSaveScanPlan {
        val result = SavePlanAuthorizationGate.authorize(
            plan, SaveAuthorizationPurpose.CAPTURE_SOURCE, OpaqueSaveAuthorizationToken(TOKEN), verifier(grant(plan)), NOW,
        )
        return (result as PlanAuthorizationResult.Authorized).plan
    }

    /** Content-addressed blobs held in memory; [onPut] lets a test act between read and store. */
    class MemoryBlobStore(private val onPut: (SaveBlobDescriptor) -> SaveBlobPutResult? = { null }) : LocalSaveBlobStore {
        // Keyed by content digest, so identical chunks are kept once; insertion order is kept.
        val blobs = LinkedHashMap<Sha256Digest, ByteArray>()

        override suspend fun put(request: SaveBlobPutRequest): SaveBlobPutResult {
            // A non-null hook result is returned as is, skipping the read and the store. Null lets
            // the put run normally after the hook has acted, for example by rewriting a file or
            // moving the clock.
            onPut(request.blob)?.let { return it }
            // The whole blob is buffered, so sizeBytes must fit in an Int.
            val bytes = ByteArray(request.blob.sizeBytes.toInt())
            var position = 0
            while (position < bytes.size) {
                // Reads at an absolute offset until the buffer is full; a read of zero or less
                // means the source is shorter than declared and gives SOURCE_CHANGED.
                val read = request.source.read(position.toLong(), bytes, position, bytes.size - position)
                if (read <= 0) return SaveBlobPutResult.Rejected(dev.obnofen.core.backup.save.SaveBlobStoreFailure.SOURCE_CHANGED)
                position += read
            }
            // The bytes actually read must hash to the declared digest, otherwise INTEGRITY_FAILED
            // and nothing is kept.
            if (Sha256Digest.ofBytes(bytes) != request.blob.sha256) {
                return SaveBlobPutResult.Rejected(dev.obnofen.core.backup.save.SaveBlobStoreFailure.INTEGRITY_FAILED)
            }
            blobs[request.blob.sha256] = bytes
            return SaveBlobPutResult.Stored(request.blob)
        }

        override suspend fun verify(blob: SaveBlobDescriptor): SaveBlobVerifyResult {
            val bytes = blobs[blob.sha256] ?: return SaveBlobVerifyResult.Missing
            // Rehashes the kept bytes; a match is reported as verified at NOW.
            return if (Sha256Digest.ofBytes(bytes) == blob.sha256) SaveBlobVerifyResult.Verified(blob, NOW) else SaveBlobVerifyResult.Corrupt
        }

        // Range reads always report Missing, so this store cannot serve restores.
        override suspend fun readRange(request: SaveBlobReadRequest): SaveBlobReadResult = SaveBlobReadResult.Missing
    }
}
