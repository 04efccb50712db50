/*
 * Holds the size and count ceilings used when planning an archive. They are checked once at
 * construction, so any instance in use is within range.
 */
package com.caltania.winns.backup.archive

/**
 * Defaults: 512 MiB per object, 65,536 objects, one million entries, 256 GiB per file and 512 GiB
 * per archive.
 */
class CaltaniaArchivePlanningLimits(
    val targetObjectBytes: Long = 512L * 1024L * 1024L,
    val maximumObjects: Int = 65_536,
    val maximumEntries: Int = 1_000_000,
    val maximumFileBytes: Long = 256L * 1024L * 1024L * 1024L,
    val maximumArchiveBytes: Long = 512L * 1024L * 1024L * 1024L
) {
    init {
        // The object size must be from 1 byte to 1 GiB, so 0 or 2 GiB throws
        // IllegalArgumentException.
        require(
            targetObjectBytes in
                1L..1024L * 1024L * 1024L
        )
        require(maximumObjects in 1..1_000_000)
        // minOf yields 1,000,000, so the accepted entry limit is 1..1,000,000, which includes the
        // default.
        require(
            maximumEntries in
                1..minOf(
                    5_000_000,
                    1_000_000
                )
        )
        // Both byte ceilings only need to be positive; zero or a negative value throws.
        require(maximumFileBytes > 0 && maximumArchiveBytes > 0)
    }

    /**
     * Equality compares all five limits by value, so two instances built with the defaults are
     * equal.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CaltaniaArchivePlanningLimits &&
            targetObjectBytes == other.targetObjectBytes &&
            maximumObjects == other.maximumObjects &&
            maximumEntries == other.maximumEntries &&
            maximumFileBytes == other.maximumFileBytes &&
            maximumArchiveBytes == other.maximumArchiveBytes

    override fun hashCode(): Int =
        (((targetObjectBytes.hashCode() * 31 + maximumObjects.hashCode()) * 31 +
            maximumEntries.hashCode()) * 31 + maximumFileBytes.hashCode()) * 31 +
            maximumArchiveBytes.hashCode()

    override fun toString(): String = "CaltaniaArchivePlanningLimits(targetObjectBytes=$targetObjectBytes, " +
        "maximumObjects=$maximumObjects, maximumEntries=$maximumEntries, " +
        "maximumFileBytes=$maximumFileBytes, maximumArchiveBytes=$maximumArchiveBytes)"

    companion object
}
