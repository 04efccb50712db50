/*
 * Bounds streamed ranged reads to 1 to 64 concurrent requests, with each request's buffer between
 * 1 byte and one range.
 */
package dev.obnofen.core.backup.provider

public data class ArchiveStreamingRangeLimits(
    public val maximumRangeBytes: Long,
    public val maximumConcurrentRequests: Int,
    public val maximumBufferBytesPerRequest: Long,
) {
    init {
        require(maximumRangeBytes > 0)
        require(maximumConcurrentRequests in 1..64)
        require(maximumBufferBytesPerRequest in 1..maximumRangeBytes)
    }
}
