/*
 * Suspending activity extension that passes the target id straight to the runtime engine's Box64
 * fallback.
 */
package com.caltania.winns

internal suspend fun WinNsActivity.fallbackToBox64(targetId: String) {
    runtimeEngine.fallbackGameToBox64(targetId)
}
