package com.caltania.winns.backup.save

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException

private class BinaryCodec(
    private val encodeValue: (DataOutputStream, Any?) -> Unit,
    private val decodeValue: (DataInputStream) -> Any?,
) {
    fun encode(value: Any?): ByteArray =
        ByteArrayOutputStream().use { bytes ->
            DataOutputStream(bytes).use { output -> encodeValue(output, value) }
            // The bytes are taken after the DataOutputStream is closed, which flushes it.
            bytes.toByteArray()
        }

    fun decode(bytes: ByteArray): Any? =
        try {
            DataInputStream(ByteArrayInputStream(bytes)).use { input ->
                val value = decodeValue(input)
                // A record must be one value with no trailing bytes.
                require(input.read() == -1)
                value
            }
        } catch (error: EOFException) {
            // A truncated record is reported as IllegalArgumentException, the same type as other
            // malformed input.
            throw IllegalArgumentException("Truncated OSS operation record", error)
        }
}
