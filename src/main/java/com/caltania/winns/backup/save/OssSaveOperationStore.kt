package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest

internal val OPERATION_ID_PATTERN = Regex("oss-[0-9a-f]{64}")
internal val NONCE_PATTERN = Regex("[0-9a-f]{32}")

fun ossSaveAccountScope(userId: String): String = Sha256Digest.ofBytes(userId.toByteArray(StandardCharsets.UTF_8)).value

/** Derives a deterministic operation id by hashing the kind, both identifiers and the nonce. */
private fun operationId(
    kind: OssSaveOperationKind,
    scope: String,
    target: String,
    nonce: String,
): OssSaveOperationId {
    // Nonce must be exactly 32 lowercase hex characters.
    require(NONCE_PATTERN.matches(nonce))
    val bytes =
        ByteArrayOutputStream().use { buffer ->
            DataOutputStream(buffer).use { out ->
                out.writeUTF("WINNS_OSS_SAVE_OPERATION_V1")
                out.writeUTF(kind.name)
                out.writeUTF(scope)
                out.writeUTF(target)
                out.writeUTF(nonce)
            }
            buffer.toByteArray()
        }
    return OssSaveOperationId("oss-${Sha256Digest.ofBytes(bytes).value}")
}

internal fun descriptorDigest(descriptor: OssSaveOperationDescriptor): String =
    OssSaveOperationStore.requestDigest(descriptor).value

internal fun DataOutputStream.writeText(value: String) {
    val bytes = value.toByteArray(StandardCharsets.UTF_8)
    // Length counts UTF-8 bytes: 700 three-byte characters make 2100 bytes and fail.
    require(bytes.size in 1..2048 && value.none { it.isISOControl() })
    writeInt(bytes.size)
    write(bytes)
}

internal fun DataInputStream.readText(): String {
    val size = readInt()
    // Checked before allocating, so a corrupt prefix cannot request a huge array.
    require(size in 1..2048)
    val bytes = ByteArray(size)
    readFully(bytes)
    // Strict decoding throws on malformed bytes rather than substituting replacement characters.
    val value = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
    require(value.none { it.isISOControl() })
    return value
}

internal fun DataOutputStream.writeNullableText(value: String?) {
    // Presence flag first; null writes one false byte and nothing else.
    writeBoolean(value != null)
    if (value != null) writeText(value)
}

internal fun DataInputStream.readNullableText(): String? = if (readBoolean()) readText() else null

internal fun DataOutputStream.writeNullableLong(value: Long?) {
    writeBoolean(value != null)
    if (value != null) writeLong(value)
}

internal fun DataInputStream.readNullableLong(): Long? = if (readBoolean()) readLong() else null

internal fun sha256(value: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(value)
