/*
 * Opens a range spool factory for reading back one archive object.
 */
package dev.obnofen.data.transfer

interface ArchiveReadbackSpoolPort {
    suspend fun open(request: ArchiveReadbackSpoolRequest): ArchiveRangeSpoolFactory
}
