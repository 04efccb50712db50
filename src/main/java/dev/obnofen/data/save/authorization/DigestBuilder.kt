/*
 * Builds a SHA-256 digest from typed fields in a fixed binary form, starting with a domain string;
 * finish converts the digest bytes with toHex and parses the result into a Sha256Digest.
 */
package dev.obnofen.data.save.authorization

import dev.obnofen.core.backup.Sha256Digest
import java.nio.ByteBuffer
import java.security.MessageDigest

internal class DigestBuilder(domain: String) {
    private val digest = MessageDigest.getInstance("SHA-256")
    init { text(domain) }

    /**
     * Each string is prefixed with its 4-byte big-endian UTF-8 length, so "ab" followed by "c"
     * hashes differently from "a" followed by "bc".
     */
    fun text(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        integer(bytes.size)
        digest.update(bytes)
    }

    /**
     * A presence byte (1 or 0) comes before the text, so null never feeds the same bytes as a
     * present string.
     */
    fun nullableText(value: String?) {
        bool(value != null)
        value?.let(::text)
    }

    fun integer(value: Int) = update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value).array())

    fun long(value: Long) = update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(value).array())

    fun bool(value: Boolean) = update(byteArrayOf(if (value) 1 else 0))

    fun finish(): Sha256Digest = toHex(digest.digest()).let(Sha256Digest::parse)

    private fun update(bytes: ByteArray) = digest.update(bytes)
}
