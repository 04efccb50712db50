package dev.obnofen.data.transfer

import java.io.FilterInputStream

/** Wraps the stored stream so that closing the decoder leaves the underlying stream open. */
internal class NonClosingDecoderSource(stored: VerifiedRemoteArchiveInputStream) : FilterInputStream(stored) {
    /**
     * Closing this wrapper never releases the stored stream; its holder must close it.
     */
    override fun close() = Unit
}
