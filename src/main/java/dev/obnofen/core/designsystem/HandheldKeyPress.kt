package dev.obnofen.core.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/**
 * Tracks whether the handheld confirm button is held while this control has focus. The returned
 * modifier only observes key events (it never consumes them), so it must sit before
 * [handheldConfirmKey] in the chain; first is the held state, second the observing modifier.
 */
@Composable
fun rememberHandheldKeyPress(focused: Boolean, enabled: Boolean): Pair<Boolean, Modifier> {
    val eastButtonConfirms = LocalHandheldEastButtonConfirms.current
    var pressed by remember { mutableStateOf(false) }
    // Losing focus or being disabled mid-press releases the held state.
    LaunchedEffect(focused, enabled) { if (!focused || !enabled) pressed = false }
    val modifier = Modifier.onPreviewKeyEvent { keyEvent ->
        val event = keyEvent.nativeKeyEvent
        if (handheldDialogControllerAction(event.keyCode, eastButtonConfirms) == HandheldDialogControllerAction.CONFIRM) {
            pressed = focused && enabled && keyEvent.type == KeyEventType.KeyDown
        }
        false
    }
    return pressed to modifier
}

/**
 * Draws the handheld focus outline in the theme's focus ring colour and width while [enabled]; a
 * press thickens it, animated unless tech motion is off (high contrast) or motion is reduced.
 */
@Composable
fun Modifier.handheldTechOutline(
    enabled: Boolean,
    pressed: Boolean,
    shape: Shape,
): Modifier {
    val colors = LocalHandheldSemanticColors.current
    val animate = LocalTechMotion.current && !LocalReduceMotion.current
    val duration = if (animate) LocalHandheldMotion.current.focusDurationMillis else 0
    val visible by animateFloatAsState(if (enabled) 1f else 0f, tween(duration), label = "tech-outline")
    val weight by animateFloatAsState(if (enabled && pressed) 1.6f else 1f, tween(duration), label = "tech-outline-press")
    return drawWithContent {
        drawContent()
        if (visible > 0f) {
            val outline = shape.createOutline(size, layoutDirection, this)
            drawOutline(
                outline = outline,
                color = colors.focusRing.copy(alpha = colors.focusRing.alpha * visible),
                style = Stroke(width = colors.focusRingWidth.toPx() * weight),
            )
        }
    }
}
