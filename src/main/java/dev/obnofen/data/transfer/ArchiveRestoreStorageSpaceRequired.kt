package dev.obnofen.data.transfer

/** Local storage needed versus available for restore staging. */
data class ArchiveRestoreStorageSpaceRequired(
    val requiredBytes: Long,
    val availableBytes: Long
) {
    /**
     * Only negative counts are rejected; required may exceed available, as in a shortage.
     */
    init {
        require(requiredBytes >= 0L && availableBytes >= 0L)
    }
}
