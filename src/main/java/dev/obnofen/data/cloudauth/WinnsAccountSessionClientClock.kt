/*
 * A clock function returning the system's current time in epoch milliseconds.
 */
package dev.obnofen.data.cloudauth

internal object WinnsAccountSessionClientClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
