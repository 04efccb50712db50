/*
 * Draws an animated pill-shaped on/off switch on a fixed 38 by 23 dp canvas and gives it an
 * accessibility state description of on or off. The checked flag sets a target of 0 or 1, which
 * animateFloatAsState eases over the handheld motion focus duration. The animated value then
 * slides the thumb between the track ends. dialogPalette picks dialog colors instead of the
 * theme's focus ring and on-surface-variant colors.
 */
package dev.obnofen.core.designsystem

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

/** Draws the visual state of the focused row without creating a second focus system. */
@Composable
fun HandheldToggleIndicator(
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    dialogPalette: Boolean = false,
) {
    val activeColor = if (dialogPalette) HandheldDialogColors.selection else LocalHandheldSemanticColors.current.focusRing
    val inactiveContentColor = if (dialogPalette) HandheldDialogColors.secondaryText else MaterialTheme.colorScheme.onSurfaceVariant
    val stateDescription = stringResource(
        if (checked) R.string.handheld_toggle_on else R.string.handheld_toggle_off,
    )
    val targetPosition = if (checked) 1f else 0f
    val animatedPosition by animateFloatAsState(
        targetValue = targetPosition,
        animationSpec = tween(LocalHandheldMotion.current.focusDurationMillis),
        label = "switch position",
    )
    Canvas(
        modifier = modifier
            .size(width = 38.dp, height = 23.dp)
            .semantics { this.stateDescription = stateDescription },
    ) {
        // When disabled, every drawn alpha below is scaled to 40%.
        val effectiveAlpha = if (enabled) 1f else 0.40f
        val trackColor = if (checked) activeColor else inactiveContentColor.copy(alpha = 0.26f)
        // copy replaces alpha rather than multiplying it, so this value is the track's final
        // alpha. An unchecked disabled track ends at 0.26 × 0.40 = 0.104.
        val trackAlpha = if (checked) effectiveAlpha else 0.26f * effectiveAlpha
        val trackHeight = size.height
        drawRoundRect(trackColor.copy(alpha = trackAlpha), cornerRadius = CornerRadius(trackHeight / 2f))
        // The thumb is inset 2 dp from the track edge, so at 23 dp height its radius is 9.5 dp.
        val thumbRadius = trackHeight / 2f - 2.dp.toPx()
        val thumbStart = trackHeight / 2f
        // The thumb centre travels from 11.5 dp to 38 − 11.5 = 26.5 dp, a 15 dp run that
        // animatedPosition scales.
        val thumbEnd = size.width - trackHeight / 2f
        val thumbCenter = Offset(
            x = thumbStart + (thumbEnd - thumbStart) * animatedPosition,
            y = size.height / 2f,
        )
        // The shadow is drawn first, 0.5 dp larger and 0.5 dp lower, so the white thumb covers all
        // but a thin lower rim.
        drawCircle(Color.Black.copy(alpha = 0.12f * effectiveAlpha), radius = thumbRadius + 0.5.dp.toPx(), center = thumbCenter + Offset(0f, 0.5.dp.toPx()))
        drawCircle(Color.White.copy(alpha = effectiveAlpha), radius = thumbRadius, center = thumbCenter)
    }
}
