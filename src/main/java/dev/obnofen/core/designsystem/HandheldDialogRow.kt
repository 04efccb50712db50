/*
 * Renders a full-width clickable dialog row whose background, border and left rail change with
 * focus, press, enabled and selection state. Focus comes from onFocusChanged and press from a
 * shared interaction source. Together they form an active flag that drives both the animated
 * background colour and the focus-ring colour. A bottom divider and a rail drawn in a vertically
 * inset overlay sit under the caller's content, which is laid out in a padded Row and told whether
 * the row holds focus.
 */
package dev.obnofen.core.designsystem

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun HandheldDialogRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean? = null,
    minHeight: Dp = 40.dp,
    content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
    // Only the onFocusChanged modifier below updates this. It is also the value handed to content,
    // so content learns about focus but not about press.
    var focused by remember { mutableStateOf(false) }
    // Remembered so that clickable writes presses to the same source that collectIsPressedAsState
    // reads across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val active = focused || pressed
    val motion = LocalHandheldMotion.current
    // The disabled case is checked first, so a disabled row that is focused or pressed still shows
    // the dimmed 0.48-alpha row colour. Each change animates over the motion theme's focus
    // duration.
    val background by animateColorAsState(
        targetValue = when {
            !enabled -> HandheldDialogColors.row.copy(alpha = 0.48f)
            active -> HandheldDialogColors.focusedRow
            selected == true -> HandheldDialogColors.row
            else -> HandheldDialogColors.row
        },
        animationSpec = tween(durationMillis = motion.focusDurationMillis),
        label = "handheld-dialog-row",
    )
    val focusRingWidth = LocalHandheldSemanticColors.current.focusRingWidth
    // The ring shows only when the row is active and enabled. Otherwise a transparent border of
    // the same width is drawn.
    val focusRingColor = if (active && enabled) {
        HandheldDialogColors.selection
    } else {
        Color.Transparent
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minHeight)
            .onFocusChanged { focused = it.isFocused }
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                role = Role.Button
                // A null selected leaves the selection semantic unset. Passing false reports the
                // row explicitly as not selected.
                if (selected != null) {
                    this.selected = selected
                }
            }
            .background(background)
            .border(focusRingWidth, focusRingColor, RectangleShape),
    ) {
        // A hairline divider along the bottom edge. It is declared before the content Row, so the
        // content paints over it.
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(1.dp)
                .background(HandheldDialogColors.divider.copy(alpha = 0.52f)),
        )
        // matchParentSize gives this overlay the row's size without taking part in measuring it.
        // The 4.dp vertical padding shortens the rail at the top and bottom.
        Box(
            modifier = Modifier
                .matchParentSize()
                .padding(vertical = 4.dp),
        ) {
            // The rail shows only for a selected row that is not active. For example,
            // selected=true with focused=false shows it, while focusing or pressing that row hides
            // it and shows the focus ring.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .fillMaxHeight()
                    .width(HandheldControlMetrics.listRail)
                    .background(
                        if (active || selected != true) {
                            Color.Transparent
                        } else {
                            HandheldDialogColors.selection
                        },
                    ),
            )
        }
        // Centred in the outer Box, whose height is at least minHeight (40.dp by default), so
        // short content stays vertically centred.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(start = 14.dp, top = 8.dp, end = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            content(focused)
        }
    }
}
