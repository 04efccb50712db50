/*
 * Holds a copied password for one hand-off: consume returns the array and drops the reference, so
 * a second call throws, while close zero-fills any characters not yet consumed; both lock on the
 * instance.
 */
package dev.obnofen.data.cloudauth

class WinnsPassword private constructor(private var characters: CharArray?) : AutoCloseable {
    internal fun consume(): CharArray = synchronized(this) { checkNotNull(characters) { "Password was already consumed" }.also { characters = null } }
    override fun close() { synchronized(this) { characters?.fill('\u0000'); characters = null } }
    override fun toString(): String = "WinnsPassword([REDACTED])"
    companion object {
        fun from(value: CharSequence): WinnsPassword = WinnsPassword(CharArray(value.length) { value[it] })
    }
}
