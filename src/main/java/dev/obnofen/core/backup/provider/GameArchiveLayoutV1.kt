/*
 * Builds the remote paths of the v1 archive layout under fixed roots: content-addressed archive
 * objects, per-game index and artwork files, and a per-backup manifest and completion marker. Each
 * function formats a string and passes it through PortableRelativePath.parse, so that parser's
 * validation applies to every result.
 */
package dev.obnofen.core.backup.provider

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.game.GameArchiveArtworkReference
import dev.obnofen.core.model.GameId

object GameArchiveLayoutV1 {
    val gamesDirectory = PortableRelativePath.parse("winNS/v1/games")
    private val backupsDirectory = PortableRelativePath.parse("winNS/v1/backups")
    private val objectsDirectory = PortableRelativePath.parse("winNS/v1/objects/sha256")

    fun archiveObject(storedSha256: Sha256Digest): PortableRelativePath {
        // Objects are spread into folders named by the first two characters of the digest: digest
        // "ab12…" maps to winNS/v1/objects/sha256/ab/ab12….
        val prefix = storedSha256.value.take(2)
        return PortableRelativePath.parse(
            "${objectsDirectory.value}/$prefix/${storedSha256.value}",
        )
    }

    fun gameIndex(gameId: GameId): PortableRelativePath = PortableRelativePath.parse(
        "${gamesDirectory.value}/${gameId.value}/index.json",
    )

    /**
     * Artwork is named by its content hash plus the media type's extension, so identical images
     * for one game share a path.
     */
    fun gameArtwork(
        gameId: GameId,
        artwork: GameArchiveArtworkReference,
    ): PortableRelativePath = PortableRelativePath.parse(
        "${gamesDirectory.value}/${gameId.value}/artwork/" +
            "${artwork.contentSha256.value}.${artwork.mediaType.fileExtension}",
    )

    fun backupManifest(backupId: BackupId): PortableRelativePath = PortableRelativePath.parse(
        "${backupsDirectory.value}/${backupId.value}/manifest.json",
    )

    /**
     * The COMPLETED marker sits beside manifest.json in the same backup folder.
     */
    fun backupCompletion(backupId: BackupId): PortableRelativePath = PortableRelativePath.parse(
        "${backupsDirectory.value}/${backupId.value}/COMPLETED",
    )
}
