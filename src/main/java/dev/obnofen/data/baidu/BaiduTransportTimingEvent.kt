package dev.obnofen.data.baidu

/**
 * Metadata for one Baidu transport operation.
 */
public data class BaiduTransportTimingEvent(
    val operation: String,
    val elapsedMillis: Long,
    val httpStatus: Int?,
    val failureType: String?,
    val headersMillis: Long?,
)
