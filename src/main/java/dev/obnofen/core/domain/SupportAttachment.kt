/*
 * Holds a support attachment as Base64 content with a lowercase hex SHA-256. create builds one
 * from raw bytes with a random UUID, and valid rechecks the id, the size limit for the kind and
 * MIME pair, and the digest.
 */
package dev.obnofen.core.domain

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

data class SupportAttachment(
    val id: String,
    val kind: String,
    val mimeType: String,
    val contentBase64: String,
    val sha256: String,
) {
    fun bytes(): ByteArray = Base64.getDecoder().decode(contentBase64)

    /**
     * Any exception, such as a malformed UUID, a failed require or bad Base64, becomes false
     * through getOrDefault.
     */
    fun valid(): Boolean = runCatching {
        UUID.fromString(id)
        // Base64 length of a 1 MiB payload
        require(contentBase64.length <= 1_398_104)
        val decoded = bytes()
        // A maximum of 0 rejects every other kind and MIME pairing, because the decoded bytes must
        // also be non-empty.
        val maximum = when {
            kind == "SCREENSHOT" && mimeType == "image/png" -> 1_048_576
            kind == "DIAGNOSTIC" && mimeType == "text/plain" -> 65_536
            else -> 0
        }
        decoded.isNotEmpty() && decoded.size <= maximum && sha256 == digest(decoded)
    }.getOrDefault(false)

    companion object {
        fun create(kind: String, mimeType: String, bytes: ByteArray): SupportAttachment = SupportAttachment(
            id = UUID.randomUUID().toString(),
            kind = kind,
            mimeType = mimeType,
            contentBase64 = Base64.getEncoder().encodeToString(bytes),
            sha256 = digest(bytes),
        )

        // Masking each signed byte to 0..255 makes -1 format as ff, which gives 64 hex characters.
        private fun digest(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
