/*
 * Converts a GameRecord to a binary payload and back, with decode reading fields in the same fixed
 * order that encode writes them. Encode always appends the cover presence flag; decode accepts
 * schema 1 or 2 payloads. The record key is the game id, and the revision is taken from the
 * record.
 */
package dev.obnofen.data.backup

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.game.CloudArchiveCard
import dev.obnofen.core.backup.game.GameArtworkReference
import dev.obnofen.core.backup.game.GameRecord
import dev.obnofen.core.model.GameId

object GameRecordCodec : BinaryRecordCodec<GameRecord> {
    override val typeId: String = "game-record"
    override fun recordKey(value: GameRecord): String = value.gameId.value
    override fun revision(value: GameRecord): Long = value.revision
    override fun encode(value: GameRecord): ByteArray = binaryPayload {
        int(value.schemaVersion); text(value.gameId.value); text(value.displayName); long(value.createdAtEpochMillis); long(value.updatedAtEpochMillis); long(value.revision)
        // Each archive is written as backup id, state, stored bytes and update time, the same
        // order the constructor call below reads them back.
        list(value.cloudArchives) { archive ->
            text(archive.backupId.value); enum(archive.state); long(archive.storedBytes); long(archive.updatedAtEpochMillis)
        }
        // Schema v2 tail: a presence flag, then the cover reference when there is one.
        bool(value.coverArtwork != null)
        // The field order here (digest text, media type, size) must match the reads in decode.
        value.coverArtwork?.let { artwork ->
            text(artwork.contentSha256.value); enum(artwork.mediaType); long(artwork.sizeBytes)
        }
    }

    @Throws(RecordDecodeException::class)
    override fun decode(bytes: ByteArray): GameRecord = decodePayload(bytes) {
        val schemaVersion = int()
        // Any other version fails before further fields are read.
        require(schemaVersion in 1..2) { "Unsupported GameRecord schema version" }
        val gameId = text().let(::GameId)
        val displayName = text()
        val createdAtEpochMillis = long()
        val updatedAtEpochMillis = long()
        val revision = long()
        // Decoding rejects archive lists longer than 10,000 entries.
        val archives = list(maximumLength = 10_000) {
            CloudArchiveCard(
                backupId = text().let(::BackupId),
                state = enum(),
                storedBytes = long(),
                updatedAtEpochMillis = long(),
            )
        }
        // v1 payloads end here: the cover defaults to absent.
        val coverArtwork = if (schemaVersion >= 2 && bool()) {
            GameArtworkReference(
                contentSha256 = Sha256Digest.parse(text()),
                mediaType = enum(),
                sizeBytes = long(),
            )
        } else {
            // Reached for v1 payloads, where no flag is read, and for v2 payloads whose flag is
            // false.
            null
        }
        // Records always come back stamped as schema 2, so re-encoding a decoded v1 payload writes
        // the v2 layout with its cover flag.
        GameRecord(
            schemaVersion = 2,
            gameId = gameId,
            displayName = displayName,
            createdAtEpochMillis = createdAtEpochMillis,
            updatedAtEpochMillis = updatedAtEpochMillis,
            coverArtwork = coverArtwork,
            cloudArchives = archives,
            revision = revision,
        )
    }
}
