/*
 * Launches a container's desktop through the runtime engine. It marks the launch as in progress
 * and sets either the message or the error state from the result.
 */
package com.caltania.winns.container

import androidx.compose.runtime.MutableState

import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeLaunchResult

import java.util.concurrent.CancellationException

internal suspend fun RuntimeEngine.launchDesktop(
    id: Int,
    launching: MutableState<Boolean>,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    // Both texts are cleared first, so only this attempt's outcome is shown.
    launching.value = true
    message.value = null
    error.value = null
    try {
        // The target is built from the id, so id 3 becomes "desktop:3".
        when (val result = launch("desktop:$id")) {
            RuntimeLaunchResult.Dispatched -> message.value = "已交给 Caltania 启动电脑桌面"
            is RuntimeLaunchResult.Rejected -> error.value = result.reason
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so coroutine cancellation propagates instead of being shown as
        // an error.
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "无法启动电脑桌面"
    } finally {
        // This runs on every path, including cancellation, so the in-progress flag is always
        // cleared.
        launching.value = false
    }
}
