package com.caltania.winns.runtime.session

/**
 * Box64 fallback is reported as unavailable unless a caller sets it.
 */
data class RuntimeSessionNotice(
    val sessionId: String,
    val targetId: String,
    val title: String,
    val message: String,
    val severity: Severity,
    val fallbackToBox64Available: Boolean = false,
) {
    enum class Severity {
        WARNING,
        ERROR,
    }
}
