package dev.obnofen.data.transfer

/** Resumable byte target that can also allocate range spools. */
interface ArchiveRangeSpoolTarget :
    ResumableArchiveByteTarget,
    ArchiveRangeSpoolFactory
