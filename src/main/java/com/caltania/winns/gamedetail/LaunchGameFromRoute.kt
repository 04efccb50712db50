/*
 * Launches a game through the game library using the game's own configuration, and writes the
 * result into the route's Compose state. A dispatch sets a status message and records the current
 * resume generation. A rejection or an exception sets operationError. onLaunchFailed is called
 * only when currentRuntimeTargetId is non-null. launchInFlight is reset in finally, so it is reset
 * on success, failure and cancellation alike.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState

import com.caltania.winns.library.CaltaniaGameLibraryPort
import com.caltania.winns.runtime.RuntimeLaunchResult

import dev.obnofen.core.model.GameId

import java.util.concurrent.CancellationException

internal suspend fun launchGameFromRoute(
    gameLibrary: CaltaniaGameLibraryPort,
    gameId: GameId,
    resumeGeneration: Int,
    currentRuntimeTargetId: String?,
    operationMessage: MutableState<String?>,
    launchDispatchedAtResumeGeneration: MutableState<Int?>,
    operationError: MutableState<String?>,
    onLaunchFailed: ((String, String) -> Unit)?,
    launchInFlight: MutableState<Boolean>,
) {
    try {
        when (val result = gameLibrary.launch(gameId)) {
            RuntimeLaunchResult.Dispatched -> {
                operationMessage.value = "已按游戏配置交给 Caltania 启动"
                launchDispatchedAtResumeGeneration.value = resumeGeneration
            }
            is RuntimeLaunchResult.Rejected -> {
                operationError.value = result.reason
                // If currentRuntimeTargetId is null, the error is still shown but no failure
                // callback fires.
                currentRuntimeTargetId?.let { targetId ->
                    onLaunchFailed?.invoke(targetId, result.reason)
                }
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation must reach the coroutine instead of being shown as an error
        throw cancelled
    } catch (error: Exception) {
        // For example, an exception whose message is "  " results in the fixed fallback text.
        val message = error.message?.takeIf { it.isNotBlank() } ?: "启动游戏失败"
        operationError.value = message
        currentRuntimeTargetId?.let { targetId ->
            onLaunchFailed?.invoke(targetId, message)
        }
    } finally {
        launchInFlight.value = false
    }
}
