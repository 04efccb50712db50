/*
 * Turns key presses into scrolling of a ScrollState and returns focus once an attachment view is
 * dismissed. supportReadingKeys sees key events before its children, maps page keys and shoulder
 * buttons to near-full-viewport jumps and, when directions is set, arrow keys to fixed steps,
 * launching each scroll on a remembered coroutine scope. RestoreSupportAttachmentFocus remembers
 * whether visible was ever true and, only on a true-to-false change, retries focus frame by frame.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.rememberHandheldFocusRetryGuard

import kotlinx.coroutines.launch

internal fun Modifier.supportReadingKeys(
    scroll: ScrollState,
    enabled: Boolean,
    directions: Boolean = false,
): Modifier = composed {
    val scope = rememberCoroutineScope()
    // At density 2.0, 48dp gives 96px, which is both the arrow step and the smallest page step.
    val lineStepPx = with(LocalDensity.current) { 48.dp.toPx() }
    onPreviewKeyEvent { event ->
        if (!enabled) return@onPreviewKeyEvent false
        val deltaPx = when (event.key) {
            // With a 1000px viewport a page moves 850px, while an unmeasured 0px viewport still
            // moves one line step.
            Key.PageDown, Key.ButtonR1 -> (scroll.viewportSize * 0.85f).coerceAtLeast(lineStepPx)
            Key.PageUp, Key.ButtonL1 -> -(scroll.viewportSize * 0.85f).coerceAtLeast(lineStepPx)
            Key.DirectionDown -> if (directions) lineStepPx else return@onPreviewKeyEvent false
            Key.DirectionUp -> if (directions) -lineStepPx else return@onPreviewKeyEvent false
            else -> return@onPreviewKeyEvent false
        }
        // Let arrow keys pass through when the content cannot scroll further that way.
        if (event.key in setOf(Key.DirectionDown, Key.DirectionUp) &&
            if (deltaPx > 0f) !scroll.canScrollForward else !scroll.canScrollBackward
        ) return@onPreviewKeyEvent false
        // Key up is consumed too, so only key down scrolls and neither half of the press reaches
        // other handlers.
        if (event.type == KeyEventType.KeyDown) scope.launch { scroll.scrollBy(deltaPx) }
        true
    }
}

@Composable
internal fun RestoreSupportAttachmentFocus(
    visible: Boolean,
    origin: FocusRequester?,
    fallback: FocusRequester,
) {
    val wasVisible = remember {
        mutableStateOf(false)
    }
    val inputMode = LocalInputModeManager.current
    val retryGuard = rememberHandheldFocusRetryGuard()
    LaunchedEffect(visible) {
        if (visible) {
            wasVisible.value = true
            return@LaunchedEffect
        }
        // A hide with no prior show, such as the initial false value, leaves focus alone.
        if (!wasVisible.value) return@LaunchedEffect
        wasVisible.value = false
        // Retry focus restoration for up to 60 frames, waiting a frame before each attempt.
        repeat(60) {
            withFrameNanos { }
            if (retryGuard.shouldAbort(inputMode.inputMode)) return@LaunchedEffect
            // Origin is preferred over fallback, and a thrown exception counts as failure, so the
            // loop tries again on the next frame.
            if (runCatching { (origin ?: fallback).requestFocus(); true }.getOrDefault(false)) {
                return@LaunchedEffect
            }
        }
    }
}
