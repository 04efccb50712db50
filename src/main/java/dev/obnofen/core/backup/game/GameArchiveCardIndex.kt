/*
 * Holds a digest-sealed index of one game's cloud archive versions plus optional managed artwork.
 * Callers build it through create, which sorts versions by backup id and computes the SHA-256
 * digest. The internal constructor then checks every field and recomputes that digest, so an
 * instance exists only when its content matches indexDigest. Both paths share calculateDigest, so
 * changing its field order changes every stored digest.
 */
package dev.obnofen.core.backup.game

import dev.obnofen.core.backup.CanonicalDigestWriter
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import dev.obnofen.core.model.GameId

import java.text.Normalizer
import java.util.Arrays

class GameArchiveCardIndex internal constructor(
    val schemaVersion: Int,
    val gameId: GameId,
    val displayName: String,
    val revision: Long,
    archives: List<GameArchiveCardVersion>,
    val artwork: GameArchiveArtworkReference?,
    val indexDigest: Sha256Digest
) {
    /**
     * Taken as a new list via toList, so later changes to the caller's list do not alter an
     * already validated index.
     */
    val archives: List<GameArchiveCardVersion> = archives.toList()

    init {
        require(schemaVersion == 1) { "Unsupported game archive card index version" }
        require(displayName.isNotBlank() && displayName.length <= 512) { "Archive card display name is invalid" }
        require(displayName.none(Char::isISOControl)) { "Archive card display name contains control characters" }
        require(displayName == displayName.trim() && Normalizer.isNormalized(displayName, Normalizer.Form.NFC)) {
            "Archive card display name must be trimmed and NFC-normalized"
        }
        require(revision > 0L) { "Archive card index revision must be positive" }
        require(this.archives.isNotEmpty() && this.archives.size <= 10_000) { "Archive card index must contain a bounded non-empty version list" }
        // Version order feeds the digest, so it must be fixed as ascending backupId string value;
        // create produces this order, and direct construction with any other order fails here.
        require(this.archives == this.archives.sortedBy { version -> version.backupId.value }) {
            "Archive card versions must be in canonical backup-id order"
        }
        // Duplicates are rejected, not merged; create does not remove them, so two entries sharing
        // a backup id make create throw.
        require(this.archives.map(GameArchiveCardVersion::backupId).distinct().size == this.archives.size) {
            "Archive card index contains duplicate archive versions"
        }
        // The artwork key must equal the one GameArchiveLayoutV1 derives from this game id and the
        // artwork reference.
        require(artwork == null || artwork.objectKey == GameArchiveLayoutV1.gameArtwork(gameId, artwork)) {
            "Managed artwork path does not match its stable game identity and digest"
        }
        // Recomputed from the already checked fields; a mismatch means some field differs from
        // what indexDigest sealed.
        val recalculatedDigest = calculateDigest(
            schemaVersion = schemaVersion,
            gameId = gameId,
            displayName = displayName,
            revision = revision,
            archives = this.archives,
            artwork = artwork
        )
        require(indexDigest == recalculatedDigest) { "Archive card index digest does not match" }
    }

    /**
     * Newest by updatedAtEpochMillis, with ties going to the larger backup id string: two versions
     * at 1000 ms with ids a and b yield b. The list is never empty, so maxWith cannot throw.
     */
    val latestObserved: GameArchiveCardVersion
        get() = archives.maxWith(
            compareBy<GameArchiveCardVersion>(GameArchiveCardVersion::updatedAtEpochMillis, { version -> version.backupId.value })
        )

    /**
     * Same ordering restricted to RESTORABLE versions; null when none is restorable.
     */
    val latestRestorable: GameArchiveCardVersion?
        get() = archives.filter { version -> version.state == CloudArchiveState.RESTORABLE }
            .maxWithOrNull(
                compareBy<GameArchiveCardVersion>(GameArchiveCardVersion::updatedAtEpochMillis, { version -> version.backupId.value })
            )

    override fun equals(other: Any?): Boolean =
        other is GameArchiveCardIndex &&
            schemaVersion == other.schemaVersion &&
            gameId == other.gameId &&
            displayName == other.displayName &&
            revision == other.revision &&
            archives == other.archives &&
            artwork == other.artwork &&
            indexDigest == other.indexDigest

    override fun hashCode(): Int =
        Arrays.hashCode(arrayOf(schemaVersion, gameId, displayName, revision, archives, artwork, indexDigest))

    /**
     * Leaves out the display name and digests, reporting only counts and flags.
     */
    override fun toString(): String =
        "GameArchiveCardIndex(schemaVersion=$schemaVersion, gameId=$gameId, revision=$revision, archiveCount=${archives.size}, hasArtwork=${artwork != null})"

    companion object {
        fun create(
            gameId: GameId,
            displayName: String,
            revision: Long,
            archives: List<GameArchiveCardVersion>,
            artwork: GameArchiveArtworkReference?
        ): GameArchiveCardIndex {
            val canonicalArchives = archives.sortedBy { version -> version.backupId.value }
            val digest = calculateDigest(1, gameId, displayName, revision, canonicalArchives, artwork)
            return GameArchiveCardIndex(1, gameId, displayName, revision, canonicalArchives, artwork, digest)
        }

        /**
         * Feeds every field to CanonicalDigestWriter in a fixed order; reordering steps or
         * renaming an enum constant written via name changes the digest of every index.
         */
        private fun calculateDigest(
            schemaVersion: Int,
            gameId: GameId,
            displayName: String,
            revision: Long,
            archives: List<GameArchiveCardVersion>,
            artwork: GameArchiveArtworkReference?
        ): Sha256Digest = CanonicalDigestWriter().apply {
            text("WINNS_GAME_ARCHIVE_CARD_INDEX")
            integer(schemaVersion)
            text(gameId.value)
            text(displayName)
            long(revision)
            // The count precedes the entries, fixing where the version list ends and the artwork
            // section begins.
            integer(archives.size)
            archives.forEach { version ->
                integer(version.recordVersion)
                text(version.backupId.value)
                text(version.state.name)
                long(version.storedBytes)
                long(version.updatedAtEpochMillis)
                // Presence flag precedes each optional digest
                bool(version.manifestSha256 != null)
                version.manifestSha256?.let { text(it.value) }
                bool(version.completionSha256 != null)
                version.completionSha256?.let { text(it.value) }
            }
            // Artwork fields follow only when this flag is true, so an index without artwork
            // cannot encode like one with it.
            bool(artwork != null)
            if (artwork != null) {
                integer(artwork.recordVersion)
                text(artwork.objectKey.value)
                text(artwork.contentSha256.value)
                long(artwork.sizeBytes)
                text(artwork.mediaType.name)
            }
        }.finish()
    }
}
