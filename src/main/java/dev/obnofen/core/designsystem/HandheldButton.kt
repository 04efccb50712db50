/*
 * Two composable buttons for a handheld-style UI that merge touch presses and confirm-key presses
 * into one pressed state. That state drives a scale animation, an outline and the colours. Each
 * button keeps its own focus flag. onFocusChanged updates the flag, and the key-press helper and
 * the confirm-key modifier read it on the recomposition that follows. The compact variant runs the
 * same state logic with smaller corners, width floor, padding and type, plus an optional leading
 * icon string.
 */
package dev.obnofen.core.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun HandheldButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
) {
    // Remembered so it survives recomposition. onFocusChanged further down the chain writes it, so
    // a focus change reaches rememberHandheldKeyPress and handheldConfirmKey only on the
    // recomposition that the write triggers.
    var hasFocus by remember { mutableStateOf(false) }
    // Handed to Surface so it reports touch presses, which collectIsPressedAsState turns into
    // state that triggers recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val isTouchPressed by interactionSource.collectIsPressedAsState()
    // first: whether the confirm key is held, second: the modifier that tracks it
    val keyPress = rememberHandheldKeyPress(hasFocus, enabled)
    // Touch and a held confirm key count the same, so both give the same shrink and outline.
    val isPressed = isTouchPressed || keyPress.first
    // A press without focus, such as a touch on an unfocused button, still counts as active and
    // draws the active outline.
    val isActive = hasFocus || isPressed
    val motionSpec = LocalHandheldMotion.current
    val shape = CutCornerShape(topStart = 10.dp, bottomEnd = 10.dp)
    val colors = MaterialTheme.colorScheme
    val primaryButtonKeys = LocalHandheldEastButtonConfirms.current
    // Order of the cases matters. Disabled always gives 1f even when focused, and pressed beats
    // focused. For example, enabled, focused and key held gives pressedScale. The one tween
    // duration covers both press and focus changes.
    val scale by animateFloatAsState(
        targetValue = when {
            !enabled -> 1f
            isPressed -> motionSpec.pressedScale
            isActive -> motionSpec.focusedScale
            else -> 1f
        },
        animationSpec = tween(motionSpec.focusDurationMillis),
        label = "button-scale",
    )
    // Primary pairs the primary colour with white content; otherwise surfaceVariant with
    // onSurface.
    val container = if (primary) colors.primary else colors.surfaceVariant
    val content = if (primary) Color.White else colors.onSurface
    // Disabled text keeps the hue at 45% of its alpha.
    val disabledContentColor = content.copy(alpha = 0.45f)
    val focusRingWidth = if (isActive && enabled) {
        LocalHandheldSemanticColors.current.focusRingWidth
    } else {
        1.dp
    }
    val focusRingColor = if (isActive && enabled) {
        LocalHandheldSemanticColors.current.focusRing
    } else {
        colors.outline
    }
    val handheldFocusRing = BorderStroke(focusRingWidth, focusRingColor)
    // scale comes first in the chain, so the tech outline, the key tracking and the surface all
    // shrink or grow together. defaultMinSize only sets a floor of 72dp by the touch target, so
    // longer labels widen the button. When active and enabled, the Surface border is null so
    // handheldTechOutline alone draws the edge; otherwise a faint 1dp outline shows.
    Surface(
        onClick = onClick,
        modifier = modifier
            .scale(scale)
            .handheldTechOutline(
                enabled = isActive && enabled,
                pressed = isPressed && enabled,
                shape = shape,
            )
            .then(keyPress.second)
            .defaultMinSize(
                minWidth = 72.dp,
                minHeight = HandheldControlMetrics.minimumTouchTarget,
            )
            .onFocusChanged {
                // hasFocus is also true when a child holds focus, not only this node.
                hasFocus = it.hasFocus
            }
            .handheldConfirmKey(
                enabled = enabled,
                focused = hasFocus,
                onClick = onClick,
            ),
        enabled = enabled,
        shape = shape,
        color = container,
        contentColor = if (enabled) content else disabledContentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (isActive && enabled) null else BorderStroke(1.dp, colors.outline.copy(alpha = 0.5f)),
        interactionSource = interactionSource,
    ) {
        // The padding sits inside the minimum size, so short labels are centred in the 72dp floor.
        Box(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Up to three lines lets long labels wrap instead of being cut at one line.
            Text(
                text = text,
                color = if (enabled) content else disabledContentColor,
                fontWeight = FontWeight.Bold,
                maxLines = 3,
                style = MaterialTheme.typography.labelLarge.copy(fontSize = 13.5.sp),
            )
        }
    }
}

/**
 * The same press, focus and scale flow as HandheldButton, but primary defaults to false here, so
 * compact buttons are secondary unless asked.
 */
@Composable
fun HandheldCompactButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = false,
    icon: String? = null,
) {
    var hasFocus by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isTouchPressed by interactionSource.collectIsPressedAsState()
    // first: whether the confirm key is held, second: the modifier that tracks it
    val keyPress = rememberHandheldKeyPress(hasFocus, enabled)
    val isPressed = isTouchPressed || keyPress.first
    val isActive = hasFocus || isPressed
    val motionSpec = LocalHandheldMotion.current
    // Smaller 6dp cuts match the smaller body.
    val shape = CutCornerShape(topStart = 6.dp, bottomEnd = 6.dp)
    val colors = MaterialTheme.colorScheme
    val primaryButtonKeys = LocalHandheldEastButtonConfirms.current
    val scale by animateFloatAsState(
        targetValue = when {
            // Same precedence as the full button: disabled, then pressed, then focused.
            !enabled -> 1f
            isPressed -> motionSpec.pressedScale
            isActive -> motionSpec.focusedScale
            else -> 1f
        },
        animationSpec = tween(motionSpec.focusDurationMillis),
        label = "compact-button-scale",
    )
    val container = if (primary) colors.primary else colors.surfaceVariant
    val content = if (primary) Color.White else colors.onSurface
    val disabledContentColor = content.copy(alpha = 0.45f)
    val focusRingWidth = if (isActive && enabled) {
        LocalHandheldSemanticColors.current.focusRingWidth
    } else {
        1.dp
    }
    val focusRingColor = if (isActive && enabled) {
        LocalHandheldSemanticColors.current.focusRing
    } else {
        colors.outline
    }
    val handheldFocusRing = BorderStroke(focusRingWidth, focusRingColor)
    // The width floor is 50dp; the height floor is the same touch target as the full button.
    Surface(
        onClick = onClick,
        modifier = modifier
            .scale(scale)
            .handheldTechOutline(
                enabled = isActive && enabled,
                pressed = isPressed && enabled,
                shape = shape,
            )
            .then(keyPress.second)
            .defaultMinSize(
                minWidth = 50.dp,
                minHeight = HandheldControlMetrics.minimumTouchTarget,
            )
            .onFocusChanged {
                hasFocus = it.hasFocus
            }
            .handheldConfirmKey(
                enabled = enabled,
                focused = hasFocus,
                onClick = onClick,
            ),
        enabled = enabled,
        shape = shape,
        color = container,
        contentColor = if (enabled) content else disabledContentColor,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = if (isActive && enabled) null else BorderStroke(1.dp, colors.outline.copy(alpha = 0.5f)),
        interactionSource = interactionSource,
    ) {
        // Tight 2dp vertical padding keeps the height near the touch-target floor.
        Box(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            contentAlignment = Alignment.Center,
        ) {
            // spacedBy adds the 4dp gap only between children, so with no icon the label gets no
            // extra offset.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // A null, empty or whitespace-only icon draws nothing, which leaves the label
                // alone in the row.
                if (!icon.isNullOrBlank()) {
                    // The icon is plain text at 11sp and takes the same enabled or disabled colour
                    // as the label.
                    Text(
                        text = icon,
                        color = if (enabled) content else disabledContentColor,
                        fontSize = 11.sp,
                    )
                }
                // 12sp overrides the labelMedium size, and SemiBold is one step lighter than the
                // full button's Bold.
                Text(
                    text = text,
                    color = if (enabled) content else disabledContentColor,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 3,
                    style = MaterialTheme.typography.labelMedium.copy(fontSize = 12.sp),
                )
            }
        }
    }
}
