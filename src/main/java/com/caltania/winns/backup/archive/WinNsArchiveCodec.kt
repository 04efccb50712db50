package com.caltania.winns.backup.archive

import com.github.luben.zstd.Zstd
import com.github.luben.zstd.ZstdInputStream
import com.github.luben.zstd.ZstdOutputStream
import dev.obnofen.core.backup.archive.ArchiveCompression
import dev.obnofen.data.transfer.ArchiveObjectDecoderPort
import java.io.InputStream
import java.io.OutputStream

/**
 * Zstandard framing for archive streams.
 *
 * The decoder window is capped at 128 MiB (2^27 bytes).
 */
internal object WinNsArchiveCodec : ArchiveObjectDecoderPort {
    fun encoder(
        compression: ArchiveCompression,
        destination: OutputStream,
        level: Int,
    ): OutputStream = when (compression) {
        // NONE returns destination unwrapped.
        ArchiveCompression.NONE -> destination
        ArchiveCompression.ZSTD -> ZstdOutputStream(destination, level)
    }

    fun decoder(compression: ArchiveCompression, source: InputStream): InputStream = when (compression) {
        ArchiveCompression.NONE -> source
        ArchiveCompression.ZSTD -> ZstdInputStream(source).setLongMax(27)
    }

    override fun openDecoded(compression: ArchiveCompression, input: InputStream): InputStream =
        decoder(compression, input)

    /**
     * Incompressible-content gate. Samples shorter than 64 KiB are never worth
     * compressing; otherwise the sample is compressed at level 3 and must save at
     * least [minimumSavingPercent] percent of its length.
     */
    fun worthwhile(sample: ByteArray, length: Int, minimumSavingPercent: Int): Boolean {
        if (length < 65536) return false
        // Only the first length bytes are compressed; an exact-size sample is used without
        // copying.
        val input = if (length == sample.size) sample else sample.copyOf(length)
        val stored = Zstd.compress(input, 3).size.toLong()
        // Long math keeps stored * 100 from overflowing; e.g. length 100000 at 10 percent passes
        // only if stored is at most 90000 bytes.
        return stored * 100 <= length.toLong() * (100L - minimumSavingPercent)
    }
}
