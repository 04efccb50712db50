package dev.obnofen.data.save.capture

import dev.obnofen.data.save.scan.SaveScanFailure

/**
 * Result of hashing one scanned file: the hashed file, or the scan failure that stopped it.
 */
internal sealed interface FileHashResult {
    data class Success(val file: HashedSaveFile) : FileHashResult

    data class Failure(val reason: SaveScanFailure) : FileHashResult
}
