/*
 * One broker call's elapsed time, optional header time and HTTP status.
 */
package dev.obnofen.data.cloudauth

data class BaiduBrokerTiming(
    val operation: BaiduBrokerOperation,
    val elapsedMillis: Long,
    val headersMillis: Long?,
    val httpStatus: Int?
)
