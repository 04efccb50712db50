/*
 * Stores completed broker authorizations and reports the current account and issuing session.
 */
package dev.obnofen.data.cloudauth

interface BaiduBrokerTokenStore {
    fun currentAccountOpaqueId(): String?
    fun storeBrokerCompletion(completion: BaiduBrokerAuthorizationStatus.Completed): Boolean
    fun wasIssuedFrom(sessionId: String): Boolean
}
