package dev.obnofen.data.transfer

/**
 * Outcome of downloading one metadata record during a restore: its verified bytes, or the
 * restore failure to return.
 */
internal sealed interface MetadataRestore {
    data class Ok(val bytes: ByteArray) : MetadataRestore

    data class Error(val failure: GameArchiveRestoreResult.Failed) : MetadataRestore
}
