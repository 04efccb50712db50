/*
 * Names the broker calls: capability check, token lease, OAuth session, unlink.
 */
package dev.obnofen.data.cloudauth

enum class BaiduBrokerOperation {
    CAPABILITY,
    TOKEN_LEASE,
    OAUTH_SESSION,
    UNLINK
}
