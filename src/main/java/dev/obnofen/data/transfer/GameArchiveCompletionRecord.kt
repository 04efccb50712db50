/*
 * Records that one game's backup archive was finished. It ties the backup and game IDs to the
 * manifest object's hash, the manifest's own digest, the object count, the stored bytes and the
 * completion time. create fills these fields from a manifest and computes the completion digest.
 * The init block recomputes that digest on every construction, decoded ones included, so any
 * altered field is rejected. The digest is SHA-256 over the fields joined in a fixed order.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.model.GameId

/**
 * Small durable evidence that a provider archive is a complete immutable snapshot.
 *
 * The digest covers both the manifest object and the manifest's canonical model, so object content
 * and restore metadata cannot be swapped independently without detection.
 */
data class GameArchiveCompletionRecord internal constructor(
    val schemaVersion: Int,
    val backupId: BackupId,
    val gameId: GameId,
    val manifestSha256: Sha256Digest,
    val manifestModelDigest: Sha256Digest,
    val objectCount: Int,
    val storedBytes: Long,
    val completedAtEpochMillis: Long,
    val completionDigest: Sha256Digest,
) {
    /**
     * Every instance, whether built by create or by decoding, passes these checks, so holding a
     * record means its digest agrees with its fields.
     */
    init {
        require(schemaVersion == SCHEMA_VERSION)
        // Zero objects and zero bytes are allowed; negative values throw IllegalArgumentException.
        require(objectCount >= 0 && storedBytes >= 0L && completedAtEpochMillis >= 0L)
        require(
            completionDigest == calculateDigest(
                schemaVersion = schemaVersion,
                backupId = backupId,
                gameId = gameId,
                manifestSha256 = manifestSha256,
                manifestModelDigest = manifestModelDigest,
                objectCount = objectCount,
                storedBytes = storedBytes,
                completedAtEpochMillis = completedAtEpochMillis,
            ),
        ) { "Archive completion digest does not match" }
    }

    companion object {
        internal const val SCHEMA_VERSION = 1
        /**
         * Upper bound for the encoded file, 65,536 bytes, shared by encode and decode.
         */
        internal const val MAX_COMPLETION_FILE_BYTES = 64 * 1024

        fun create(
            manifest: ArchiveManifest,
            manifestObjectSha256: Sha256Digest,
            completedAtEpochMillis: Long,
        ): GameArchiveCompletionRecord {
            // The record's manifestSha256 is the hash of the stored manifest object, while
            // manifestModelDigest takes the manifest's own manifestSha256. Both enter the digest,
            // so neither can be changed on its own.
            val digest = calculateDigest(
                schemaVersion = SCHEMA_VERSION,
                backupId = manifest.backupId,
                gameId = manifest.gameId,
                manifestSha256 = manifestObjectSha256,
                manifestModelDigest = manifest.manifestSha256,
                objectCount = manifest.objects.size,
                storedBytes = manifest.declaredStoredBytes,
                completedAtEpochMillis = completedAtEpochMillis,
            )
            return GameArchiveCompletionRecord(
                schemaVersion = SCHEMA_VERSION,
                backupId = manifest.backupId,
                gameId = manifest.gameId,
                manifestSha256 = manifestObjectSha256,
                manifestModelDigest = manifest.manifestSha256,
                objectCount = manifest.objects.size,
                storedBytes = manifest.declaredStoredBytes,
                completedAtEpochMillis = completedAtEpochMillis,
                completionDigest = digest,
            )
        }

        /**
         * The list order is part of the format. Reordering or adding fields changes every digest,
         * and existing completion files would then fail their init check.
         */
        private fun calculateDigest(
            schemaVersion: Int,
            backupId: BackupId,
            gameId: GameId,
            manifestSha256: Sha256Digest,
            manifestModelDigest: Sha256Digest,
            objectCount: Int,
            storedBytes: Long,
            completedAtEpochMillis: Long,
        ): Sha256Digest {
            // Joining with a NUL character keeps neighbouring values from running together. For
            // example, backupId "ab" with gameId "c" hashes differently from "a" with "bc",
            // provided no value contains NUL.
            val canonical = listOf(
                "WINNS_GAME_ARCHIVE_COMPLETION",
                schemaVersion.toString(),
                backupId.value,
                gameId.value,
                manifestSha256.value,
                manifestModelDigest.value,
                objectCount.toString(),
                storedBytes.toString(),
                completedAtEpochMillis.toString(),
            ).joinToString(separator = "\u0000").toByteArray(Charsets.UTF_8)
            return Sha256Digest.ofBytes(canonical)
        }
    }
}
