/*
 * Converts a completion record to and from a compact UTF-8 JSON object. Encoding writes each
 * record field under a fixed key. Decoding parses within the same 64 KiB bound and accepts only
 * the listed keys. It then rebuilds the record, whose constructor re-checks the version, ranges
 * and digest. Last, it requires the record's backup, game and manifest identity to match what the
 * caller expected.
 */
package dev.obnofen.data.transfer

import com.google.gson.JsonObject
import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId

/**
 * Strict wire codec for the provider completion index.
 *
 * The root object contains only immutable identifiers/digests. The codec is bounded and rejects
 * unknown keys before IDs/digests enter domain types.
 */
object GameArchiveCompletionJson {
    /**
     * Both sides use this exact key set, and decode passes it to the strict key check, so a new
     * field needs an entry here as well as in encode and decode.
     */
    private val KEYS = setOf(
        "schemaVersion",
        "backupId",
        "gameId",
        "manifestSha256",
        "manifestModelDigest",
        "objectCount",
        "storedBytes",
        "completedAtEpochMillis",
        "completionDigest",
    )

    fun encode(record: GameArchiveCompletionRecord): ByteArray {
        val root = JsonObject().apply {
            addProperty("schemaVersion", record.schemaVersion)
            addProperty("backupId", record.backupId.value)
            addProperty("gameId", record.gameId.value)
            addProperty("manifestSha256", record.manifestSha256.value)
            addProperty("manifestModelDigest", record.manifestModelDigest.value)
            addProperty("objectCount", record.objectCount)
            addProperty("storedBytes", record.storedBytes)
            addProperty("completedAtEpochMillis", record.completedAtEpochMillis)
            addProperty("completionDigest", record.completionDigest.value)
        }
        val bytes = root.toString().toByteArray(Charsets.UTF_8)
        // Throws IllegalArgumentException above 64 KiB, the same limit decode enforces, so an
        // encoded record never exceeds what decode will accept.
        require(bytes.size <= GameArchiveCompletionRecord.MAX_COMPLETION_FILE_BYTES)
        return bytes
    }

    fun decode(
        bytes: ByteArray,
        expectedBackupId: BackupId,
        expectedGameId: GameId,
        expectedManifestSha256: Sha256Digest,
    ): GameArchiveCompletionRecord {
        val root = StrictArchiveJson.objectRoot(
            bytes,
            GameArchiveCompletionRecord.MAX_COMPLETION_FILE_BYTES,
            "Archive completion",
        ).keys(KEYS, "Archive completion")
        // Construction runs the record's init checks, so a changed field or a forged digest throws
        // here, before the identity comparison below.
        val record = GameArchiveCompletionRecord(
            schemaVersion = root.int("schemaVersion"),
            backupId = BackupId(root.string("backupId")),
            gameId = GameId(root.string("gameId")),
            manifestSha256 = Sha256Digest.parse(root.string("manifestSha256")),
            manifestModelDigest = Sha256Digest.parse(root.string("manifestModelDigest")),
            objectCount = root.int("objectCount"),
            storedBytes = root.long("storedBytes"),
            completedAtEpochMillis = root.long("completedAtEpochMillis"),
            completionDigest = Sha256Digest.parse(root.string("completionDigest")),
        )
        // Rejects a well-formed, self-consistent completion file that belongs to a different
        // backup, game or manifest object.
        require(
            record.backupId == expectedBackupId &&
                record.gameId == expectedGameId &&
                record.manifestSha256 == expectedManifestSha256,
        ) { "Archive completion identity does not match its manifest/index" }
        return record
    }
}
