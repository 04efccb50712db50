/*
 * A clock function giving wall-clock time in milliseconds since the epoch.
 */
package dev.obnofen.data.transfer

private object CurrentTimeMillisClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
