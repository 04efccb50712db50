package com.caltania.winns.backup.archive

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import kotlin.jvm.internal.Ref

internal class CaltaniaGameArchiveStoredStream(
    private val storedBytes: Ref.LongRef,
    private val spec: LazyObjectSpec,
    private val storedHash: MessageDigest,
    private val parts: StoredPartHashes,
    private val channel: FileChannel,
    private val plan: CaltaniaGameArchiveLazyPlan,
) : OutputStream() {
    override fun write(value: Int) {
        write(byteArrayOf(value.toByte()), 0, 1)
    }

    override fun write(bytes: ByteArray, offset: Int, length: Int) {
        // Stored size may exceed the plain size by at most 8 MiB, and never 1 GiB in total.
        val hardLimit = (spec.plainBytes + 8388608L).coerceAtMost(1073741824L)
        // Checked before hashing or writing, so an over-limit chunk reaches neither digest nor
        // file.
        if (storedBytes.element + length > hardLimit) rejectPlan(CaltaniaGameArchivePlanFailure.LIMIT_EXCEEDED)
        storedHash.update(bytes, offset, length)
        parts.update(bytes, offset, length)
        val buffer = ByteBuffer.wrap(bytes, offset, length)
        // FileChannel.write may write only part of the buffer, hence the loop.
        while (buffer.hasRemaining()) channel.write(buffer)
        // Example: 4,194,000 plus 400 gives remainder 96, below 400, so crossing a 4 MiB boundary
        // triggers the space check.
        storedBytes.element += length.toLong()
        // Every 4 MiB written, require at least 128 MiB of free space in the work root.
        if ((storedBytes.element % 4194304L) < length &&
            plan.availableBytes(plan.workRoot) < 134217728L
        ) rejectPlan(CaltaniaGameArchivePlanFailure.LOCAL_IO)
    }
}
