/*
 * Supplies wall-clock time in epoch milliseconds as a plain function value.
 */
package dev.obnofen.data.transfer

internal object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
