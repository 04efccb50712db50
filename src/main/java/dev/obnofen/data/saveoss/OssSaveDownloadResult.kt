/*
 * Reports a download as verified, with its size, digest and resume offset, or as failed, with how
 * many bytes can be kept for a later resume.
 */
package dev.obnofen.data.saveoss

import dev.obnofen.core.backup.Sha256Digest

internal sealed interface OssSaveDownloadResult {
    data class Verified(
        val sizeBytes: Long,
        val sha256: Sha256Digest,
        val resumedFromBytes: Long,
    ) : OssSaveDownloadResult {
        init {
            require(sizeBytes >= 0)
            // The resume offset must lie within the file, so a 100-byte file accepts 0 through
            // 100.
            require(resumedFromBytes in 0..sizeBytes)
        }
    }

    data class Failed(
        val failure: OssSaveTransferFailure,
        val resumableBytes: Long,
    ) : OssSaveDownloadResult {
        init {
            require(resumableBytes >= 0)
        }
    }
}
