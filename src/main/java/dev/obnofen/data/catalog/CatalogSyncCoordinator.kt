/*
 * Keeps an in-memory catalog of entries and run profiles that changes only when a release envelope
 * passes signature verification and a tombstone and sequence check. sync fetches the newest
 * envelope, verifies it, validates it against a staged copy of the tombstone state, then installs
 * it and saves it to the optional store. When the fetch fails, sync returns the cached lists
 * instead. At construction a stored envelope is verified again and reinstalled, or all state is
 * cleared.
 */
package dev.obnofen.data.catalog

import java.security.PublicKey
import kotlin.coroutines.cancellation.CancellationException

class CatalogSyncCoordinator(
    private val networkClient: CatalogNetworkClient,
    private val releaseVerifier: ReleaseVerifier = ReleaseVerifier,
    private val tombstoneManager: SecurityTombstoneManager = SecurityTombstoneManager(),
    private val trustedPublicKeys: Map<String, PublicKey>,
    private val releaseStore: CatalogReleaseStore? = null
) {
    private val verifiedCachedEntries = mutableListOf<Map<*, *>>()
    private val verifiedCachedProfiles = mutableListOf<Map<*, *>>()

    init {
        // Runs before any sync, so a persisted release is accepted only after the same checks as a
        // fresh download.
        releaseStore?.loadReleaseState()?.let { restoreVerifiedSnapshot(it.releaseEnvelope) }
    }

    /**
     * The default is read at call time, so each sync asks only for releases after the last
     * installed sequence.
     */
    suspend fun sync(sinceSeq: Long = tombstoneManager.currentSequence()): CatalogSyncResult {
        val remoteEnvelope = try {
            networkClient.fetchLatest(sinceSeq)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            return fallbackOffline("Network fetch failed: ${e.message}")
        }

        if (remoteEnvelope == null) {
            return fallbackOffline("Server returned no update or connection unavailable")
        }

        // A failed verification returns early, leaving the cached lists and tombstones unchanged.
        val payload = releaseVerifier.verify(remoteEnvelope, trustedPublicKeys).getOrElse { error ->
            return CatalogSyncResult.Rejected("Release envelope verification failed: ${error.message}")
        }

        validateSnapshotTransition(payload, remoteEnvelope.payloadJson).getOrElse { error ->
            return CatalogSyncResult.Rejected(
                "Tombstone or sequence validation failed: ${error.message}"
            )
        }

        installVerifiedSnapshot(payload, remoteEnvelope.payloadJson)
        releaseStore?.saveReleaseState(
            StoredReleaseState(
                releaseEnvelope = remoteEnvelope,
                appliedAtEpochMillis = System.currentTimeMillis()
            )
        )

        // The count is taken after blank, revoked and duplicate game IDs were dropped.
        return CatalogSyncResult.Success(payload, verifiedCachedEntries.size)
    }

    private fun restoreVerifiedSnapshot(envelope: ReleaseEnvelope) {
        // Clearing first means a stored envelope is validated from sequence zero with no
        // tombstones, not from any earlier state.
        resetToEmpty()
        releaseVerifier.verify(envelope, trustedPublicKeys)
            .onSuccess { payload ->
                validateSnapshotTransition(payload, envelope.payloadJson)
                    .onSuccess { installVerifiedSnapshot(payload, envelope.payloadJson) }
                    .onFailure { resetToEmpty() }
            }
            .onFailure {
                resetToEmpty()
            }
    }

    // Validates against a staged copy so the live tombstone state is untouched on failure.
    private fun validateSnapshotTransition(payload: ReleasePayload, payloadJson: String) =
        SecurityTombstoneManager().apply {
            // Seeded from the live manager, so the new payload is checked against the installed
            // sequence, digest and tombstones.
            initialize(
                lastSequence = tombstoneManager.currentSequence(),
                lastChainDigest = tombstoneManager.currentDigest(),
                tombstones = tombstoneManager.getAllTombstones()
            )
        }.validateAndApplyPayload(payload, payloadJson)

    private fun installVerifiedSnapshot(payload: ReleasePayload, payloadJson: String) {
        // The digest of the canonicalized payload becomes the chain digest that seeds the next
        // validation.
        val payloadDigest = CanonicalJson.sha256Hex(CanonicalJson.parse(payloadJson))
        tombstoneManager.initialize(
            lastSequence = payload.sequenceNumber,
            lastChainDigest = payloadDigest,
            tombstones = payload.tombstones
        )

        verifiedCachedEntries.clear()
        verifiedCachedProfiles.clear()

        payload.catalogEntries.forEach { entry ->
            val gameId = entry.catalogGameId()
            if (gameId.isNotBlank() && !tombstoneManager.isRevoked(gameId)) {
                // A repeated game ID replaces the earlier entry, so the later one in the payload
                // wins and moves to the end.
                verifiedCachedEntries.removeAll { it.catalogGameId() == gameId }
                verifiedCachedEntries.add(entry)
            }
        }

        val activeProfiles = payload.runProfiles
            .filterNot { tombstoneManager.isRevoked(it.catalogProfileId()) }
            .filter { it.catalogProfileId().isNotBlank() }

        // Keeps the highest revision for each profile ID, so revisions 2 and 5 keep 5; on a tie,
        // maxByOrNull keeps the first one listed.
        val highestProfiles = activeProfiles.groupBy { it.catalogProfileId() }
            .mapNotNull { (_, revisions) -> revisions.maxByOrNull { it.catalogProfileRevision() } }

        verifiedCachedProfiles.addAll(highestProfiles)
    }

    private fun resetToEmpty() {
        tombstoneManager.initialize(0L, "", emptyList())
        verifiedCachedEntries.clear()
        verifiedCachedProfiles.clear()
    }

    private fun fallbackOffline(reason: String): CatalogSyncResult.OfflineFallback {
        val cleanedCachedEntries = verifiedCachedEntries.filterNot {
            tombstoneManager.isRevoked(it.catalogGameId())
        }
        return CatalogSyncResult.OfflineFallback(
            cachedEntries = cleanedCachedEntries,
            activeTombstonesCount = tombstoneManager.getAllTombstones().size,
            reason = reason
        )
    }

    val activeEntries: List<Map<*, *>>
        get() = verifiedCachedEntries.filterNot { tombstoneManager.isRevoked(it.catalogGameId()) }

    val activeProfiles: List<Map<*, *>>
        get() = verifiedCachedProfiles.filterNot { tombstoneManager.isRevoked(it.catalogProfileId()) }

    suspend fun fetchCatalogPage(page: Int, size: Int, category: String?, search: String?, sort: String?) =
        networkClient.fetchCatalogPage(page, size, category, search, sort)

    suspend fun fetchGameDetail(gameId: String) =
        networkClient.fetchGameDetail(gameId)

    suspend fun fetchGameProfiles(gameId: String) =
        networkClient.fetchGameProfiles(gameId)

    suspend fun fetchCategories() =
        networkClient.fetchCategories()
}

/**
 * The gameId key wins over canonical_game_id, and a missing key gives an empty ID, which install
 * skips.
 */
private fun Map<*, *>.catalogGameId(): String = (this["gameId"] ?: this["canonical_game_id"])?.toString().orEmpty()

private fun Map<*, *>.catalogProfileId(): String = (this["profileId"] ?: this["profile_id"])?.toString().orEmpty()

/**
 * A Number is truncated with toInt, a string is parsed, and anything else counts as 1; values
 * below 1 are raised to 1, so 0 or "-3" become 1.
 */
private fun Map<*, *>.catalogProfileRevision(): Int {
    val chunkRevision = this["revision"] as? Number
    val numericRevision = chunkRevision?.toInt()
        ?: this["revision"]?.toString()?.toIntOrNull()
        ?: 1
    return numericRevision.coerceAtLeast(1)
}
