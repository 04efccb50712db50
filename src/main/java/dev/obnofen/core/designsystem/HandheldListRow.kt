/*
 * Builds a focusable, clickable list row for controller-driven handheld screens, plus a check mark
 * drawn on a canvas to show a row's chosen state. The row tracks focus itself. It merges that
 * focus with touch presses from its interaction source and confirm-key presses from
 * rememberHandheldKeyPress into one highlight flag, which drives both the outline and the
 * background tint. The current focus is passed to the content lambda so callers can restyle
 * children. HandheldSelectionMark keeps its size when hidden, so rows with and without a visible
 * mark line up.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun HandheldListRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    selected: Boolean? = null,
    minHeight: Dp = HandheldControlMetrics.listRowMinHeight,
    onFocused: (() -> Unit)? = null,
    shape: Shape = RoundedCornerShape(6.dp),
    showDivider: Boolean = true,
    content: @Composable RowScope.(focused: Boolean) -> Unit,
) {
    // Focus is held here and set only by onFocusChanged below, so it trails the real focus state
    // by one recomposition.
    var focused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    val inputModeManager = LocalInputModeManager.current
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    val (keyPressed, keyFeedbackModifier) = rememberHandheldKeyPress(focused, enabled)
    val colors = MaterialTheme.colorScheme
    val focusedColor = colors.primary
    val isSelected = selected == true
    // highlighted includes steady focus, while volatileHighlight covers only transient presses;
    // both are gated on enabled before use, so a disabled row that still has focus shows no
    // outline or tint.
    val highlighted = focused || pressed || keyPressed
    val volatileHighlight = (pressed || keyPressed) && enabled

    Box(
        modifier = modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = minHeight)
            .handheldTechOutline(
                enabled = highlighted && enabled,
                pressed = volatileHighlight,
                shape = shape,
            )
            .then(keyFeedbackModifier)
            .focusRequester(focusRequester)
            .onFocusChanged { state ->
                focused = state.isFocused
                // The callback fires only on gaining focus, never on losing it.
                if (state.isFocused) {
                    onFocused?.invoke()
                }
            }
            // Activates the row from the controller's confirm key while it has focus.
            .handheldConfirmKey(enabled = enabled, focused = focused, onClick = onClick)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics(mergeDescendants = true) {
                // Merging descendants makes the row's child text read as a single button node.
                role = Role.Button
                // A null selected leaves the selected property unset, so rows with no selection
                // concept expose no selected state.
                selected?.let { this.selected = it }
            }
            .background(
                color = if (highlighted && enabled) {
                    // Highlight takes priority over selection: a selected row that has focus shows
                    // primary at 10% alpha, not surfaceVariant at 40%.
                    focusedColor.copy(alpha = 0.10f)
                } else if (isSelected && enabled) {
                    colors.surfaceVariant.copy(alpha = 0.40f)
                } else {
                    Color.Transparent
                },
                shape = shape,
            ),
    ) {
        // The divider is placed before the Row, so it is stacked beneath the content; it is a 1 dp
        // line pinned to the bottom edge.
        if (showDivider) {
            Box(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(colors.outline.copy(alpha = 0.30f)),
            )
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.Center)
                .padding(start = 16.dp, top = 8.dp, end = 14.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                content(focused)
            },
        )
    }
}

/** Check mark drawn on a canvas, visible only when selected and enabled. */
@Composable
fun HandheldSelectionMark(
    selected: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // A hidden mark is drawn at zero alpha instead of being skipped, so the canvas still takes up
    // its full size in the layout.
    val color = MaterialTheme.colorScheme.primary.copy(alpha = if (enabled && selected) 1f else 0f)
    Canvas(
        modifier = modifier.size(HandheldControlMetrics.selectionMark),
    ) {
        val stroke = HandheldControlMetrics.selectionStroke.toPx()
        // The points are fractions of the canvas. On a 20 px canvas, this short leg runs from
        // (3.2, 10.4) down-right to (8.2, 15.2), since y grows downward.
        drawLine(
            color = color,
            start = Offset(size.width * 0.16f, size.height * 0.52f),
            end = Offset(size.width * 0.41f, size.height * 0.76f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
        // The long leg starts at the same point as the first leg ends, so the two round caps merge
        // into one vertex. On a 20 px canvas it then rises to (16.8, 4.6).
        drawLine(
            color = color,
            start = Offset(size.width * 0.41f, size.height * 0.76f),
            end = Offset(size.width * 0.84f, size.height * 0.23f),
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
