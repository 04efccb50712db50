package dev.obnofen.data.cloudauth

/**
 * Outcome of one broker call: the decoded value, or a sanitized broker failure.
 */
sealed interface BaiduBrokerResult<out T> {
    data class Success<out T>(val value: T) : BaiduBrokerResult<T>
    data class Failure(val failure: BaiduBrokerFailure) : BaiduBrokerResult<Nothing>
}
