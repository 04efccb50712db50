package dev.obnofen.data.transfer

import com.github.luben.zstd.ZstdIOException

import dev.obnofen.core.backup.archive.ArchiveCompression

import java.io.InputStream

/** Decoder boundary for downloaded Archive objects. */
interface ArchiveObjectDecoderPort {
    /**
     * Opens a decode stream. Concrete implementations must close the complete native/decompression pipeline when
     * this stream is closed.
     */
    @Throws(ZstdIOException::class)
    fun openDecoded(compression: ArchiveCompression, input: InputStream): InputStream
}
