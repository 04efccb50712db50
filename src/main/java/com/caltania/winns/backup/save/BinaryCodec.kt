/*
 * Turns values into bytes and back through caller-supplied stream lambdas, and decoding must
 * consume the whole array.
 */
package com.caltania.winns.backup.save

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

internal class BinaryCodec<T>(
    private val encodeValue: DataOutputStream.(T) -> Unit,
    private val decodeValue: DataInputStream.() -> T,
) {
    fun encode(value: T): ByteArray =
        ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output -> output.encodeValue(value) }
            // Read only after the data stream is closed, so anything it wrote has been flushed
            // into the buffer.
            bytes.toByteArray()
        }

    fun decode(bytes: ByteArray): T =
        try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                val value = input.decodeValue()
                // Leftover bytes fail here, and running out early is converted below, so input
                // that is too long or too short ends in IllegalArgumentException.
                require(input.read() == -1)
                value
            }
        } catch (error: EOFException) {
            throw IllegalArgumentException("Truncated OSS operation record", error)
        }
}
