/*
 * Supplies current wall-clock time in milliseconds as a plain function value.
 */
package dev.obnofen.data.transfer

internal object CurrentTimeMillisProvider : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
