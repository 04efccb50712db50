/*
 * Presents an ordered list of volume files as one read-only seekable byte stream whose size is the
 * sum of their lengths, read once at construction. A global position is mapped to a volume through
 * prefix offsets, and a single FileChannel for the current volume is reopened whenever reads move
 * to another file. With rollingDelete, each volume is deleted and reported through onVolumeFreed
 * as soon as a read reaches its end, and close deletes any volumes left.
 */
package com.caltania.winns.archive

import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.SeekableByteChannel
import java.nio.file.StandardOpenOption

internal class MultiVolumeSeekableByteChannel(
    private val volumeFiles: List<File>,
    private val rollingDelete: Boolean,
    private val onVolumeFreed: (File, Long) -> Unit,
) : SeekableByteChannel {
    private val volumeSizes = volumeFiles.map { it.length() }
    private val totalLength = volumeSizes.sum()
    private var currentPosition = 0L
    /**
     * Start offset of each volume: sizes 100 and 50 give offsets 0 and 100.
     */
    private val volumeOffsets = LongArray(volumeFiles.size).also { offsets ->
        var acc = 0L
        for (i in offsets.indices) { offsets[i] = acc; acc += volumeSizes[i] }
    }

    private var openChannel: FileChannel? = null
    private var openVolumeIndex = -1
    private val deletedVolumes = BooleanArray(volumeFiles.size)
    private var channelOpen = true

    override fun isOpen() = channelOpen

    override fun close() {
        if (!channelOpen) return
        channelOpen = false
        openChannel?.close()
        openChannel = null
        if (rollingDelete) {
            for (i in volumeFiles.indices) {
                if (!deletedVolumes[i] && volumeFiles[i].exists()) {
                    val freedSize = volumeFiles[i].length()
                    if (volumeFiles[i].delete()) {
                        deletedVolumes[i] = true
                        onVolumeFreed(volumeFiles[i], freedSize)
                    }
                }
            }
        }
    }

    override fun position() = currentPosition
    override fun position(newPosition: Long): SeekableByteChannel {
        require(newPosition >= 0) { "Negative position: $newPosition" }
        // Seeking past the end clamps to totalLength, so the next read returns -1.
        currentPosition = newPosition.coerceAtMost(totalLength)
        return this
    }

    override fun size() = totalLength

    override fun read(dst: ByteBuffer): Int {
        if (!channelOpen) throw IOException("Channel closed")
        if (currentPosition >= totalLength) return -1

        val volIdx = findVolumeIndex(currentPosition)
        if (volIdx < 0 || volIdx >= volumeFiles.size) return -1

        ensureChannelForVolume(volIdx)
        val channel = openChannel
            ?: throw IOException("Could not open channel for volume $volIdx")

        val offsetInVolume = currentPosition - volumeOffsets[volIdx]
        val remainingInVolume = volumeSizes[volIdx] - offsetInVolume
        // A read never crosses a volume boundary; e.g. with offsets 0 and 100 and sizes 100 and
        // 50, position 120 reads at most 30 bytes from volume 1 at offset 20.
        val toRead = minOf(dst.remaining().toLong(), remainingInVolume).toInt()
        if (toRead <= 0) return 0

        val oldLimit = dst.limit()
        // Temporarily shrink the limit so the channel cannot fill past the current volume's
        // remainder, then restore it for the caller.
        dst.limit(dst.position() + toRead)
        val bytesRead = channel.position(offsetInVolume).read(dst)
        dst.limit(oldLimit)

        if (bytesRead > 0) {
            currentPosition += bytesRead
            if (currentPosition >= volumeOffsets[volIdx] + volumeSizes[volIdx]) {
                if (rollingDelete && !deletedVolumes[volIdx]) {
                    // The channel is closed before deleting so the file handle is released; if
                    // deletion fails, the volume stays flagged as not deleted and nothing is
                    // reported.
                    openChannel?.close(); openChannel = null; openVolumeIndex = -1
                    val freedSize = volumeFiles[volIdx].length()
                    if (volumeFiles[volIdx].delete()) {
                        deletedVolumes[volIdx] = true
                        onVolumeFreed(volumeFiles[volIdx], freedSize)
                    }
                }
            }
        }
        return bytesRead
    }

    override fun write(src: ByteBuffer) = throw UnsupportedOperationException("MultiVolumeSeekableByteChannel is read-only")
    override fun truncate(size: Long) = throw UnsupportedOperationException("MultiVolumeSeekableByteChannel is read-only")

    private fun findVolumeIndex(pos: Long): Int {
        for (i in volumeFiles.indices.reversed()) {
            // Scans from the last volume down, returning the first whose start offset is at or
            // before pos.
            if (pos >= volumeOffsets[i]) return i
        }
        return 0
    }

    private fun ensureChannelForVolume(volIdx: Int) {
        if (openVolumeIndex == volIdx && openChannel != null && openChannel!!.isOpen) return
        openChannel?.close()
        openVolumeIndex = volIdx
        openChannel = FileChannel.open(volumeFiles[volIdx].toPath(), StandardOpenOption.READ)
    }
}
