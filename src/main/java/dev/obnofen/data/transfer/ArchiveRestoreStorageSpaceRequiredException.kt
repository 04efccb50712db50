package dev.obnofen.data.transfer

import java.io.IOException

/** Thrown when local storage is insufficient for restore staging. */
class ArchiveRestoreStorageSpaceRequiredException(
    val space: ArchiveRestoreStorageSpaceRequired
) : IOException("Insufficient local storage for archive restore staging")
