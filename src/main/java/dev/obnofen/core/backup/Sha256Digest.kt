/*
 * Holds a SHA-256 digest as lowercase hex. Because the constructor is private, values come only
 * from parse, which checks the 64-character format, or from ofBytes, which hashes raw bytes.
 */
package dev.obnofen.core.backup

import java.security.MessageDigest

@JvmInline
value class Sha256Digest private constructor(val value: String) {
    override fun toString(): String = value

    companion object {
        /**
         * The hash of zero bytes, computed once when the companion is initialised.
         */
        val EMPTY_CONTENT: Sha256Digest = ofBytes(ByteArray(0))

        fun parse(value: String): Sha256Digest {
            require(SHA256_PATTERN.matches(value)) {
                "SHA-256 must be 64 lowercase hexadecimal characters"
            }
            return Sha256Digest(value)
        }

        fun ofBytes(value: ByteArray): Sha256Digest {
            val bytes = MessageDigest.getInstance("SHA-256").digest(value)
            // toHex emits lowercase, padded pairs, so the result always has the form that parse
            // accepts.
            return Sha256Digest(bytes.toHex())
        }
    }
}
