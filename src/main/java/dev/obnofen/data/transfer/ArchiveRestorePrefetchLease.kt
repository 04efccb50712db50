/*
 * A restore prefetch lease that its holder ends by calling release.
 */
package dev.obnofen.data.transfer

interface ArchiveRestorePrefetchLease {
    fun release()
}
