/*
 * Turns a manifest binding into a self-checking byte envelope and back. encode builds a versioned
 * payload of four bounded text fields and wraps it with a magic prefix, a length and a SHA-256
 * checksum. decode checks each of these in turn and throws from require on any mismatch, and it
 * rebuilds the binding only after the checksum passes.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.security.MessageDigest

internal object GameArchiveUploadManifestBindingCodec {
    /**
     * Eight bytes that start every envelope; decode compares them before it reads anything else.
     */
    private val magic = byteArrayOf(
        'W'.code.toByte(),
        'G'.code.toByte(),
        'A'.code.toByte(),
        'U'.code.toByte(),
        'M'.code.toByte(),
        'B'.code.toByte(),
        'N'.code.toByte(),
        '1'.code.toByte(),
    )

    // Envelope layout: magic, payload length, payload, SHA-256 of the payload.
    fun encode(binding: GameArchiveUploadManifestBinding): ByteArray {
        val payload = binding.payload()
        // An empty or oversized payload is refused here so decode's bounds can hold every envelope
        // that encode produces.
        require(payload.size in 1..MAX_PAYLOAD_BYTES)
        val checksum = MessageDigest.getInstance("SHA-256").digest(payload)

        return ByteArrayOutputStream()
            .use { buffer ->
                DataOutputStream(buffer).use { out ->
                    out.write(magic)
                    out.writeInt(payload.size)
                    out.write(payload)
                    out.write(checksum)
                }
                // Read after the inner use block, so DataOutputStream has already been flushed and
                // closed.
                buffer.toByteArray()
            }
    }

    fun decode(envelope: ByteArray): GameArchiveUploadManifestBinding {
        // With an 8-byte magic, a 4-byte length and a 32-byte checksum, sizes run from 45 (1-byte
        // payload) to 556 (512-byte payload).
        val minimumSize = magic.size + Integer.BYTES + 1 + 32
        val maximumSize = magic.size + Integer.BYTES + MAX_PAYLOAD_BYTES + 32
        require(envelope.size in minimumSize..maximumSize)

        ByteArrayInputStream(envelope).use { buffer ->
            DataInputStream(buffer).use { input ->
                val actualMagic = ByteArray(magic.size)
                input.readFully(actualMagic)
                require(actualMagic.contentEquals(magic))

                val payloadLength = input.readInt()
                require(payloadLength in 1..MAX_PAYLOAD_BYTES)
                // Tying the total size to the stated length before any payload read keeps
                // readFully from running short.
                require(
                    envelope.size ==
                        magic.size + Integer.BYTES + payloadLength + 32,
                )

                val payload = ByteArray(payloadLength)
                input.readFully(payload)
                val expectedChecksum = ByteArray(32)
                input.readFully(expectedChecksum)
                // Any trailing byte after the checksum makes the envelope invalid.
                require(buffer.available() == 0)

                val actualChecksum = MessageDigest
                    .getInstance("SHA-256")
                    .digest(payload)
                // The payload is parsed only after its recomputed digest equals the stored one
                // byte for byte.
                require(MessageDigest.isEqual(expectedChecksum, actualChecksum))

                return decodePayload(payload)
            }
        }
    }

    private fun GameArchiveUploadManifestBinding.payload(): ByteArray =
        ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { out ->
                out.writeInt(CURRENT_COMPATIBILITY_VERSION)
                // The limits and field order here must match readBoundedText in decodePayload, or
                // encoded bindings will fail to decode.
                out.writeBoundedText(taskId.value, 128)
                out.writeBoundedText(gameId.value, 64)
                out.writeBoundedText(
                    descriptorRequestSha256.value,
                    64,
                )
                out.writeBoundedText(
                    manifestObjectSha256.value,
                    64,
                )
            }
            buffer.toByteArray().also { payload ->
                require(payload.size <= MAX_PAYLOAD_BYTES)
            }
        }

    private fun decodePayload(payload: ByteArray): GameArchiveUploadManifestBinding =
        ByteArrayInputStream(payload).use { buffer ->
            DataInputStream(buffer).use { input ->
                require(input.readInt() == CURRENT_COMPATIBILITY_VERSION)
                val binding = GameArchiveUploadManifestBinding(
                    taskId = TransferTaskId(
                        input.readBoundedText(128),
                    ),
                    gameId = GameId(input.readBoundedText(64)),
                    descriptorRequestSha256 = Sha256Digest.parse(
                        input.readBoundedText(64),
                    ),
                    manifestObjectSha256 = Sha256Digest.parse(
                        input.readBoundedText(64),
                    ),
                )
                // The payload must be consumed exactly by the four fields, with nothing left over.
                require(buffer.available() == 0)
                binding
            }
        }

    private const val CURRENT_COMPATIBILITY_VERSION = 1
    private const val MAX_PAYLOAD_BYTES = 512
}
