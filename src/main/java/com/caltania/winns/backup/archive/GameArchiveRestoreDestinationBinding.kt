/*
 * Holds a restore destination bound to a container drive and three bookmark digests, checked on
 * construction. writeTo serializes the fields in a fixed order; planTargetId hashes the scheme's
 * plan domain, the game id and that serialization, so changing writeTo's field order changes every
 * plan id.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.model.GameId
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream

/** Restore destination bound to a container drive and its directory bookmarks. */
internal data class GameArchiveRestoreDestinationBinding(
    val containerId: Int,
    val driveLetter: Char,
    val relativeDestination: PortableRelativePath,
    val containerRootBookmark: Sha256Digest,
    val driveRootBookmark: Sha256Digest,
    val destinationParentBookmark: Sha256Digest,
    val bookmarkScheme: RestoreDirectoryBookmarkScheme,
) {
    init {
        require(containerId > 0)
        require(driveLetter in 'C'..'Y')
        // Counts slash-separated segments; "a/b/c" gives 3 and an empty value gives 1, allowing at
        // most 32.
        require(relativeDestination.value.split('/').size <= 32)
    }

    internal fun planTargetId(gameId: GameId): String {
        val hash = Sha256Digest.ofBytes(canonicalBytes(gameId))
        return "restore-plan:${hash.value}"
    }

    internal fun writeTo(output: DataOutputStream) {
        // Legacy bindings were written without a scheme header.
        if (bookmarkScheme != RestoreDirectoryBookmarkScheme.LEGACY_VOLATILE_V1) {
            // Only non-legacy schemes get this leading int, so a legacy stream begins directly
            // with the container id.
            output.writeInt(bookmarkScheme.wireValue)
        }
        output.writeInt(containerId)
        output.writeUTF(driveLetter.toString())
        output.writeUTF(relativeDestination.value)
        output.writeUTF(containerRootBookmark.value)
        output.writeUTF(driveRootBookmark.value)
        output.writeUTF(destinationParentBookmark.value)
    }

    private fun canonicalBytes(gameId: GameId): ByteArray {
        val buffer = ByteArrayOutputStream()
        DataOutputStream(buffer).use { output ->
            output.writeUTF(bookmarkScheme.planBindingDomain)
            output.writeUTF(gameId.value)
            // Appended after the domain and game id, so the hash covers every binding field.
            writeTo(output)
        }
        return buffer.toByteArray()
    }

    companion object
}
