/*
 * Readiness states for starting Baidu authorization; each non-READY state maps to an issue.
 */
package dev.obnofen.feature.backup

enum class BaiduConnectRequirement {
    READY,
    WINNS_LOGIN_REQUIRED,
    APP_REVIEW_REQUIRED,
    BROKER_UNAVAILABLE,
}
