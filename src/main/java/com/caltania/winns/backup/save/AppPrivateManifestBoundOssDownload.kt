/*
 * Binds one snapshot's staged files to the vault, game, snapshot, profile revision and manifest
 * digest, and throws IllegalArgumentException unless they agree. The list is copied and wrapped
 * read-only, then checked for a positive revision, at least one file, one snapshot, unique object
 * ids and a matching digest.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId
import dev.obnofen.data.saveclient.SaveManifestFile

import dev.obnofen.data.saveclient.SaveSnapshotManifestRequest
import java.util.Collections

internal class AppPrivateManifestBoundOssDownload(
    val vaultId: SaveVaultId,
    val gameId: GameId,
    val snapshotId: SaveSnapshotId,
    val profileRevision: Long,
    val manifestSha256: Sha256Digest,
    files: List<AppPrivateManifestBoundOssFile>,
) {
    val files: List<AppPrivateManifestBoundOssFile> = Collections.unmodifiableList(files.toList()).also { items ->
        require(profileRevision > 0L && items.isNotEmpty())
        require(items.all { it.file.snapshotId == snapshotId })
        // Paths that share a windowsCollisionKey count as duplicates even when their raw text
        // differs.
        require(items.map { it.file.relativePath.windowsCollisionKey }.distinct().size == items.size)
        require(items.map { it.file.objectId }.distinct().size == items.size)
        // The manifest is rebuilt from each file's path, kind, size and hash, so a change to any
        // of them breaks the digest match.
        require(SaveSnapshotManifestRequest.canonical(items.map {
            SaveManifestFile(
                it.file.relativePath,
                it.file.kind,
                it.file.sizeBytes,
                it.file.sha256,
            )
        }).manifestSha256 == manifestSha256) { "Downloaded files do not match the server wire-manifest digest" }
    }
}
