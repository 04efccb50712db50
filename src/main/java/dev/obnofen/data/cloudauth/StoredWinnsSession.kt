package dev.obnofen.data.cloudauth

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

/** Plaintext of the encrypted winNS session file; the bearer never appears in toString. */
internal class StoredWinnsSession(
    val bearerToken: String,
    val userId: String,
    val deviceId: String,
    val expiresAtEpochMillis: Long,
) {
    override fun toString(): String = "StoredWinnsSession([REDACTED])"
}

/**
 * Layout: int version 1, bearer, user id, device id (each modified UTF-8), long expiry, nothing
 * after. Decoding checks every field with the rules the login response passed.
 */
internal object StoredWinnsSessionCodec {
    private const val VERSION = 1

    fun encode(session: StoredWinnsSession): ByteArray {
        validate(session)
        return ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { output ->
                output.writeInt(VERSION)
                output.writeUTF(session.bearerToken)
                output.writeUTF(session.userId)
                output.writeUTF(session.deviceId)
                output.writeLong(session.expiresAtEpochMillis)
            }
        }.toByteArray()
    }

    fun decode(bytes: ByteArray): StoredWinnsSession = DataInputStream(bytes.inputStream()).use { input ->
        require(input.readInt() == VERSION)
        val session = StoredWinnsSession(
            bearerToken = input.readUTF(),
            userId = input.readUTF(),
            deviceId = input.readUTF(),
            expiresAtEpochMillis = input.readLong(),
        )
        require(input.read() == -1)
        validate(session)
        session
    }

    private fun validate(session: StoredWinnsSession) {
        require(BaiduBrokerClient.validBearer(session.bearerToken))
        require(WINNS_USER_ID.matches(session.userId) && WINNS_DEVICE_ID.matches(session.deviceId))
        require(session.expiresAtEpochMillis > 0L)
    }
}
