/*
 * Launches an auxiliary target by id through the game library and writes the outcome into the
 * route's Compose state. A dispatch sets a status message and records the resume generation it
 * happened at. A rejection or a thrown exception sets operationError and calls onLaunchFailed with
 * the target id and the reason. launchInFlight is cleared on every exit path, cancellation
 * included.
 */
package com.caltania.winns.gamedetail

import androidx.compose.runtime.MutableState

import com.caltania.winns.library.CaltaniaGameLibraryPort
import com.caltania.winns.runtime.RuntimeLaunchResult

import dev.obnofen.feature.gamedetail.GameDetailUiAction

import java.util.concurrent.CancellationException

internal suspend fun launchAuxiliaryTargetFromRoute(
    gameLibrary: CaltaniaGameLibraryPort,
    action: GameDetailUiAction.LaunchAuxiliaryTarget,
    resumeGeneration: Int,
    onLaunchFailed: ((String, String) -> Unit)?,
    operationMessage: MutableState<String?>,
    launchDispatchedAtResumeGeneration: MutableState<Int?>,
    operationError: MutableState<String?>,
    launchInFlight: MutableState<Boolean>,
) {
    val targetId = action.targetId
    try {
        when (val result = gameLibrary.launchTarget(targetId)) {
            RuntimeLaunchResult.Dispatched -> {
                operationMessage.value = "已启动配置程序"
                launchDispatchedAtResumeGeneration.value = resumeGeneration
            }
            is RuntimeLaunchResult.Rejected -> {
                operationError.value = result.reason
                onLaunchFailed?.invoke(targetId, result.reason)
            }
        }
    } catch (cancelled: CancellationException) {
        // Cancellation must reach the coroutine instead of being shown as an error
        throw cancelled
    } catch (error: Exception) {
        // A null or blank exception message falls back to the fixed text, so the error state and
        // the callback never receive an empty reason.
        val message = error.message?.takeIf { it.isNotBlank() } ?: "启动配置程序失败"
        operationError.value = message
        onLaunchFailed?.invoke(targetId, message)
    } finally {
        launchInFlight.value = false
    }
}
