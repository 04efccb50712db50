/*
 * Supplies the current wall-clock time in milliseconds since the Unix epoch.
 */
package dev.obnofen.data.transfer

private object EpochMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
