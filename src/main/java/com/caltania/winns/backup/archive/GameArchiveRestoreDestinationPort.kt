package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest

/** Lists, binds and authorizes restore destinations. */
internal interface GameArchiveRestoreDestinationPort {
    /**
     * Takes the selection id as a digest, whereas options expose it as a string.
     */
    fun bind(
        selectionId: Sha256Digest,
        containerRootBookmark: Sha256Digest,
        driveRootBookmark: Sha256Digest,
        destinationParentBookmark: Sha256Digest,
    ): GameArchiveRestoreDestinationBindingResult

    fun listOptions(
        containerRootBookmark: Sha256Digest,
        driveRootBookmark: Sha256Digest,
    ): GameArchiveRestoreDestinationOptionsResult

    /**
     * Bookmarks and relative destination are passed separately from the binding that also holds
     * them.
     */
    fun authorize(
        containerRootBookmark: Sha256Digest,
        driveRootBookmark: Sha256Digest,
        destinationParentBookmark: Sha256Digest,
        relativeDestination: PortableRelativePath,
        binding: GameArchiveRestoreDestinationBinding,
    ): CaltaniaArchiveDestinationResult
}
