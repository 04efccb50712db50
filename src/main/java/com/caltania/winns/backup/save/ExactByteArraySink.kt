/*
 * Collects a blob read into a fixed window of a caller's array, and accepts only consecutive
 * writes that together fit within maximumBytes.
 */
package com.caltania.winns.backup.save

import dev.obnofen.core.backup.save.SaveBlobByteSink

internal class ExactByteArraySink(
    private val destination: ByteArray,
    private val destinationOffset: Int,
    override val maximumBytes: Long,
) : SaveBlobByteSink {
    init {
        require(maximumBytes in 1..Int.MAX_VALUE.toLong())
        // For a 10-byte array and maximumBytes 4, destinationOffset must lie in 0..6 so the whole
        // window fits.
        require(destinationOffset >= 0 && destinationOffset <= destination.size - maximumBytes.toInt())
    }

    var writtenBytes: Int = 0
        private set

    override suspend fun write(
        destinationOffsetBytes: Long,
        source: ByteArray,
        sourceOffset: Int,
        byteCount: Int,
    ) {
        require(destinationOffsetBytes == writtenBytes.toLong()) { "Sparse blob reads are forbidden" }
        require(sourceOffset >= 0 && byteCount >= 0 && sourceOffset <= source.size - byteCount)
        // Written this way so the bound check cannot overflow when byteCount is added.
        require(writtenBytes <= maximumBytes.toInt() - byteCount)
        source.copyInto(destination, destinationOffset + writtenBytes, sourceOffset, sourceOffset + byteCount)
        writtenBytes += byteCount
    }
}
