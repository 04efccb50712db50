/*
 * Records the application path a non-atomic delete request reported.
 */
package dev.obnofen.data.baidu

data class BaiduDeleteAcknowledgement internal constructor(
    private val applicationPath: String,
)
