/*
 * Prepares app-private staging paths for one downloaded object. It checks the size, builds the
 * fixed staging tree under the no-backup directory, and derives a per-vault-and-snapshot directory
 * and a per-object file name with bindingDigest. It then makes sure a .part file exists, unless a
 * .verified or .part file is already there. ensurePrivateRoot runs before the scoped directory is
 * made, because Files.createDirectory needs an existing parent. Repeated calls with the same
 * vault, snapshot, object, size and digest resolve to the same paths, so they reuse existing files
 * instead of creating new ones.
 */
package com.caltania.winns.backup.save

import android.content.Context

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.SaveVaultId
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.data.saveclient.SaveObjectId

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/**
 * Creates private staging files for downloaded object payloads.
 *
 * Directory and file names are digests of the object binding, so no backup,
 * snapshot, object, or path identifiers are placed on disk.
 */
internal class AppPrivateOssDownloadTargetStore(privateRoot: Path) {
    /**
     * Normalizing once lets the later startsWith and parent comparisons work on plain segments,
     * with no "." or ".." detours.
     */
    private val privateRoot: Path = privateRoot.toAbsolutePath().normalize()
    private val stagingRoot: Path = this.privateRoot.resolve(RELATIVE_STAGING_ROOT).normalize()

    init {
        // Construction fails if the root is relative or if the normalized staging path escapes it.
        require(this.privateRoot.isAbsolute && stagingRoot.startsWith(this.privateRoot))
    }

    constructor(context: Context) : this(context.applicationContext.noBackupFilesDir.toPath())

    internal fun open(
        vaultId: SaveVaultId,
        snapshotId: SaveSnapshotId,
        objectId: SaveObjectId,
        sizeBytes: Long,
        sha256: Sha256Digest,
    ): AppPrivateOssDownloadTarget {
        // Accepts sizes from zero up to 512 GiB inclusive; anything outside that range throws
        // before any filesystem work.
        require(sizeBytes in 0..MAX_CIPHERTEXT_BYTES)
        ensurePrivateRoot()
        // The directory name depends only on vault and snapshot, so objects of one snapshot share
        // it. The file name adds the object id, the decimal size and the digest, so the same
        // object with a different size gets a different file.
        val scopeDirectoryName = bindingDigest(vaultId.value, snapshotId.value)
        val fileName = bindingDigest(
            vaultId.value,
            snapshotId.value,
            objectId.value,
            sizeBytes.toString(),
            sha256.value,
        )
        val scopedDirectory = stagingRoot.resolve(scopeDirectoryName).normalize()
        // Rejects any name that does not resolve to a direct child of the staging root.
        require(scopedDirectory.parent == stagingRoot)
        ensurePrivateDirectory(scopedDirectory)
        val partialPath = scopedDirectory.resolve("$fileName.part").normalize()
        val verifiedPath = scopedDirectory.resolve("$fileName.verified").normalize()
        require(partialPath.parent == scopedDirectory && verifiedPath.parent == scopedDirectory)
        // A verified file takes precedence over a partial one. When neither exists, CREATE_NEW
        // makes an empty partial file and fails if another caller created it after the existence
        // checks.
        when {
            Files.exists(verifiedPath, LinkOption.NOFOLLOW_LINKS) -> requireRegularFile(verifiedPath)
            Files.exists(partialPath, LinkOption.NOFOLLOW_LINKS) -> requireRegularFile(partialPath)
            else -> {
                Files.newByteChannel(
                    partialPath,
                    setOf(
                        StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS,
                    ),
                ).use { }
                // The channel existed only to create the file and is already closed, so the new
                // entry is checked again here.
                requireRegularFile(partialPath)
            }
        }
        // The binding holds the object id, size and digest; vault and snapshot appear only through
        // the hashed names.
        return AppPrivateOssDownloadTarget(
            partPath = partialPath,
            verifiedPath = verifiedPath,
            binding = OssStagingObjectBinding(objectId, sizeBytes, sha256),
        )
    }

    private fun ensurePrivateRoot() {
        requireExistingDirectory(privateRoot)
        requireNoSymbolicLink(privateRoot)
        var current = privateRoot
        // Walks the staging path one segment at a time, creating each missing level and checking
        // it before descending.
        for (segment in privateRoot.relativize(stagingRoot)) {
            current = current.resolve(segment).normalize()
            require(current.startsWith(privateRoot))
            if (!Files.exists(current, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(current)
            requireExistingDirectory(current)
            requireNoSymbolicLink(current)
        }
    }

    private fun ensurePrivateDirectory(path: Path) {
        // Only direct children of the staging root are accepted here.
        require(path.parent == stagingRoot)
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) Files.createDirectory(path)
        requireExistingDirectory(path)
        requireNoSymbolicLink(path)
    }

    private companion object {
        /** 512 GiB. */
        const val MAX_CIPHERTEXT_BYTES = 549_755_813_888L

        val RELATIVE_STAGING_ROOT: Path = Paths.get(
            "winns-backup-v1",
            "save-oss",
            "staging-v1",
        )
    }
}
