/*
 * Holds a login username and a private copy of a password, both checked on construction. The
 * password is handed out only through usePassword, as a CharSequence view over that copy. After
 * destroy zeroes the copy, usePassword throws IllegalStateException.
 */
package dev.obnofen.feature.backup

class WinnsLoginRequest(
    val username: String,
    password: CharArray,
) {
    /**
     * Because this is a copy, later changes to the caller's array do not reach it, and destroy
     * wipes only this copy.
     */
    private val secret: CharArray = password.copyOf()
    private var destroyed = false

    init {
        require(username == username.trim() && username.length in 1..64)
        require(username.none(Char::isISOControl))
        require(secret.size in 8..256)
        require(secret.none(Char::isISOControl))
    }

    fun <T> usePassword(block: (CharSequence) -> T): T {
        check(!destroyed) { "Login request has been destroyed" }
        return block(SecretCharSequence(secret))
    }

    fun destroy() {
        secret.fill('\u0000')
        destroyed = true
    }

    override fun toString(): String = "WinnsLoginRequest(username=[REDACTED], password=[REDACTED])"

    private class SecretCharSequence(
        private val value: CharArray,
        private val start: Int = 0,
        private val end: Int = value.size,
    ) : CharSequence {
        override val length: Int
            get() = end - start

        init {
            require(start >= 0 && start <= end && end <= value.size)
        }

        override fun get(index: Int): Char {
            require(index >= 0 && index < length)
            return value[start + index]
        }

        override fun subSequence(startIndex: Int, endIndex: Int): CharSequence {
            require(startIndex >= 0 && startIndex <= endIndex && endIndex <= length)
            // Sub-sequences share the same array with shifted bounds, so destroy also blanks any
            // view that is still held.
            return SecretCharSequence(value, start + startIndex, start + endIndex)
        }

        override fun toString(): String = "[REDACTED]"
    }
}
