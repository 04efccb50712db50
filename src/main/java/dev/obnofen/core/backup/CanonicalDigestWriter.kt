/*
 * Feeds typed values into one SHA-256 in the order they are called, so callers must write fields
 * in a fixed sequence to get the same digest; finish returns the result.
 */
package dev.obnofen.core.backup

import java.nio.ByteBuffer
import java.security.MessageDigest

class CanonicalDigestWriter {
    private val digest = MessageDigest.getInstance("SHA-256")

    fun text(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8)
        // The 4-byte length prefix keeps ("ab", "c") distinct from ("a", "bc").
        integer(bytes.size)
        digest.update(bytes)
    }

    fun integer(value: Int) {
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(value).array())
    }

    fun long(value: Long) {
        digest.update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(value).array())
    }

    fun bool(value: Boolean) {
        digest.update(if (value) 1.toByte() else 0.toByte())
    }

    /**
     * MessageDigest.digest() resets its state, so anything written after finish starts a new hash.
     */
    fun finish(): Sha256Digest = Sha256Digest.parse(digest.digest().toHex())
}
