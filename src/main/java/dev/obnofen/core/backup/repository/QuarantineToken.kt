/*
 * Names a moved-aside record copy; toString gives the raw value.
 */
package dev.obnofen.core.backup.repository

@JvmInline
value class QuarantineToken(val value: String) {
    override fun toString(): String = value
}
