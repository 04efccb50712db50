/*
 * Builds a clickable surface that a gamepad can focus and activate, and scales it on focus and
 * press. It reads motion settings, reduce-motion, and colors from composition locals, and tracks
 * its own focused flag from focus events. That flag, the pointer press state, and the key press
 * state from rememberHandheldKeyPress together choose the scale, the artwork dimming, and the
 * outline. The modifier chain adds confirm-key and optional menu-key handling ahead of the click
 * handling. Everything is passed to a Material Surface whose colors fade when the surface is
 * disabled.
 */
package dev.obnofen.core.designsystem

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role

/**
 * Focusable, gamepad-clickable surface that scales on focus and press,
 * styled by the given focus treatment.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FocusedSurface(
    onClick: () -> Unit,
    treatment: HandheldFocusTreatment,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onFocused: (() -> Unit)? = null,
    onLongClick: (() -> Unit)? = null,
    onMenuKey: (() -> Unit)? = null,
    shape: Shape = MaterialTheme.shapes.extraSmall,
    containerColor: Color = MaterialTheme.colorScheme.surfaceVariant,
    content: @Composable () -> Unit,
) {
    // This is set only by onFocusChange and feeds the scale, the outline, and the key handlers.
    var focused by remember { mutableStateOf(false) }
    val motion = LocalHandheldMotion.current
    val reduceMotion = LocalReduceMotion.current
    val colors = LocalHandheldSemanticColors.current
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // keyPressed is combined with the pointer press state, and keyFeedback is appended to the
    // modifier chain.
    val (keyPressed, keyFeedback) = rememberHandheldKeyPress(focused, enabled)
    val isPressed = pressed || keyPressed
    // Pressing takes priority over focus. For example, an enabled ARTWORK item that is focused but
    // not pressed targets 1.085, or 1 under reduce-motion. While pressed, it targets
    // motion.pressedScale. Any disabled surface stays at 1.
    val targetScale = when {
        isPressed && enabled -> motion.pressedScale
        focused && enabled -> {
            if (treatment == HandheldFocusTreatment.ARTWORK) {
                if (reduceMotion) 1f else 1.085f
            } else {
                motion.focusedScale
            }
        }
        else -> 1f
    }
    // Artwork gets a spring only while the focus duration is positive; otherwise a tween of that
    // duration is used.
    val animationSpec: AnimationSpec<Float> =
        if (treatment == HandheldFocusTreatment.ARTWORK && motion.focusDurationMillis > 0) {
            spring(dampingRatio = 0.78f, stiffness = 380f)
        } else {
            tween(durationMillis = motion.focusDurationMillis)
        }
    val scale by animateFloatAsState(
        targetValue = targetScale,
        animationSpec = animationSpec,
        label = when (treatment) {
            HandheldFocusTreatment.ARTWORK -> "artwork-focus"
            HandheldFocusTreatment.ROUND_ICON -> "system-icon-focus"
        },
    )
    // Only ARTWORK dims, to 0.92, while it is idle: enabled, unfocused and unpressed.
    val imageLift by animateFloatAsState(
        targetValue = when {
            treatment != HandheldFocusTreatment.ARTWORK -> 1f
            focused || isPressed || !enabled -> 1f
            else -> 0.92f
        },
        animationSpec = tween(durationMillis = motion.focusDurationMillis),
        label = "artwork-alpha",
    )
    // The caller's modifier comes first, and scale is applied before the outline, so the outline
    // grows with the content.
    val outlineModifier = modifier
        .scale(scale)
        .alpha(imageLift)
        .handheldTechOutline(
            enabled = enabled && (focused || isPressed),
            pressed = isPressed && enabled,
            shape = shape,
        )
        .then(keyFeedback)
    // The focused flag also counts a focused descendant. Remembering the lambda keyed on onFocused
    // rebuilds it only when the callback changes.
    val onFocusChange: (FocusState) -> Unit = remember(onFocused) {
        { state ->
            focused = state.isFocused || state.hasFocus
            if (state.isFocused || state.hasFocus) {
                onFocused?.invoke()
            }
        }
    }
    val confirmModifier = outlineModifier
        .onFocusChanged(onFocusChange)
        .handheldConfirmKey(
            enabled = enabled,
            focused = focused,
            onClick = onClick,
        )
        // Menu/Start opens the item's options, when the caller offers them.
        .then(if (onMenuKey != null) Modifier.onPreviewKeyEvent(MenuKeyListener(true, onMenuKey)) else Modifier)
    // Both branches share interactionSource, so pointer presses drive the press scale. indication
    // is null because the scale and outline supply the visual feedback.
    val clickModifier = if (onLongClick == null) {
        Modifier.clickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
        )
    } else {
        Modifier.combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = Role.Button,
            onClick = onClick,
            onLongClick = onLongClick,
        )
    }
    // When disabled, the container and content colors drop to 55% alpha.
    Surface(
        modifier = confirmModifier.then(clickModifier),
        shape = shape,
        color = if (enabled) containerColor else containerColor.copy(alpha = .55f),
        contentColor = if (enabled) {
            MaterialTheme.colorScheme.onSurfaceVariant
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = .55f)
        },
        tonalElevation = HandheldElevation.resting,
        content = content,
    )
}
