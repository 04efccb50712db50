package dev.obnofen.data.transfer

/**
 * Outcome of downloading one stored archive object during a restore: the restore failure to
 * return, or the verified object with its staged bytes.
 */
internal sealed interface ArchiveObjectRestoreDownload {
    data class Failed(val failure: GameArchiveRestoreResult.Failed) : ArchiveObjectRestoreDownload

    data class Verified(val object_: VerifiedStoredArchiveObject) : ArchiveObjectRestoreDownload
}
