/*
 * Broker failure code with retry hint, optional delay and required action.
 */
package dev.obnofen.data.cloudauth

data class BaiduBrokerFailure(
    val code: BaiduBrokerFailureCode,
    val retryable: Boolean,
    val retryAfterSeconds: Long? = null,
    val requiredAction: String? = null
)
