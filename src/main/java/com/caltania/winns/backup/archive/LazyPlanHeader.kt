/*
 * Converts a fingerprint digest and a chunk size to a small byte frame and back: encode writes a
 * fixed marker, the digest text and the long through DataOutputStream, and decode reads the same
 * fields in the same order.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

internal data class LazyPlanHeader(
    val fingerprint: Sha256Digest,
    val chunkBytes: Long,
) {
    fun encode(): ByteArray =
        ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { out ->
                out.writeUTF("WINNS_LAZY_PLAN_1")
                out.writeUTF(fingerprint.value)
                out.writeLong(chunkBytes)
            }
            // Read only after the data stream is closed, so everything it flushed is already in
            // the buffer.
            bytes.toByteArray()
        }

    companion object {
        // Rejects oversized frames, a foreign marker and trailing bytes.
        fun decode(bytes: ByteArray): LazyPlanHeader = DataInputStream(ByteArrayInputStream(bytes)).use { input ->
            require(bytes.size <= 256 && input.readUTF() == "WINNS_LAZY_PLAN_1")
            LazyPlanHeader(Sha256Digest.parse(input.readUTF()), input.readLong()).also { require(input.read() == -1) }
        }
    }
}
