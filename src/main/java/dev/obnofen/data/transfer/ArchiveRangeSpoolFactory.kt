package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange

/** Allocates range spools; closing discards every spool created so far. */
interface ArchiveRangeSpoolFactory {

    suspend fun createRangeSpool(range: ArchiveByteRange): ArchiveRangeSpool

    suspend fun discardRangeSpools()

    /**
     * By default, closing only discards every spool created so far.
     */
    suspend fun close() {
        discardRangeSpools()
    }
}
