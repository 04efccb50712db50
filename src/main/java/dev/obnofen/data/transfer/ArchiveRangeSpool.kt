package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSink
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadReceipt

/** Writable spool for one archive byte range, either sealed with a receipt or discarded. */
interface ArchiveRangeSpool : ArchiveByteSink {

    val range: ArchiveByteRange

    /**
     * Ends the spool with its download receipt; discard is the other way to end it.
     */
    suspend fun seal(receipt: ArchiveRangeDownloadReceipt): ArchiveByteSource?

    suspend fun discard()
}
