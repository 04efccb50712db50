/*
 * Broker availability states, including disabled cases and an unknown fallback.
 */
package dev.obnofen.data.cloudauth

enum class BaiduBrokerStatus {
    DISABLED_UNCONFIGURED,
    DISABLED_PENDING_APP_REVIEW,
    ENABLED,
    UNKNOWN
}
