/*
 * Receives timing events through a plain, non-suspending callback.
 */
package dev.obnofen.data.transfer

fun interface ArchiveTransferTimingObserver {
    fun recorded(event: ArchiveTransferTimingEvent)
}
