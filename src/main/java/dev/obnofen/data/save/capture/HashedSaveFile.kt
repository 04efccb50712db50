/*
 * Pairs a scanned file with its whole-file digest and chunk list, which later rehashes compare to
 * detect change.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.save.SaveBlobDescriptor
import dev.obnofen.data.save.scan.ScannedSaveFile

internal data class HashedSaveFile(
    val scanned: ScannedSaveFile,
    val sha256: Sha256Digest,
    val chunks: List<SaveBlobDescriptor>,
)
