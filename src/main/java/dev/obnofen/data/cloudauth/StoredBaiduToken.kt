package dev.obnofen.data.cloudauth

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** Plaintext of the encrypted Baidu token file; the token never appears in toString. */
internal class StoredBaiduToken(
    val accessToken: String,
    val expiresAtEpochMillis: Long,
    val accountOpaqueId: String?,
    val issuingSessionSha256: String?,
) {
    override fun toString(): String = "StoredBaiduToken([REDACTED])"
}

/**
 * Layout: int version 1, token, long expiry, then account id and issuing-session hash, each as a
 * presence flag followed by the value; nothing after.
 */
internal object StoredBaiduTokenCodec {
    private const val VERSION = 1
    private val SHA256_HEX = Regex("[0-9a-f]{64}")

    fun encode(token: StoredBaiduToken): ByteArray {
        validate(token)
        return ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(VERSION)
                output.writeUTF(token.accessToken)
                output.writeLong(token.expiresAtEpochMillis)
                output.writeOptional(token.accountOpaqueId)
                output.writeOptional(token.issuingSessionSha256)
            }
        }.toByteArray()
    }

    fun decode(bytes: ByteArray): StoredBaiduToken = DataInputStream(bytes.inputStream()).use { input ->
        require(input.readInt() == VERSION)
        val token = StoredBaiduToken(
            accessToken = input.readUTF(),
            expiresAtEpochMillis = input.readLong(),
            accountOpaqueId = input.readOptional(),
            issuingSessionSha256 = input.readOptional(),
        )
        require(input.read() == -1)
        validate(token)
        token
    }

    // The token follows the broker's opaque-value rule: 1 to 8192 printable ASCII characters.
    private fun validate(token: StoredBaiduToken) {
        require(token.accessToken.length in 1..8192 && token.accessToken.all { it.code in 0x21..0x7e })
        require(token.expiresAtEpochMillis > 0L)
        token.accountOpaqueId?.let { require(BaiduBrokerClient.ACCOUNT_OPAQUE_ID.matches(it)) }
        token.issuingSessionSha256?.let { require(SHA256_HEX.matches(it)) }
    }

    private fun DataOutputStream.writeOptional(value: String?) {
        writeBoolean(value != null)
        if (value != null) writeUTF(value)
    }

    private fun DataInputStream.readOptional(): String? = if (readBoolean()) readUTF() else null
}
