/*
 * Draws a themed text input for handheld screens by wrapping BasicTextField in a custom decoration
 * box. The caller owns the text: it passes in value and gets each edit back through onValueChange.
 * Any color left null falls back to the Material color scheme or the local semantic colors. A
 * remembered focus flag drives the border's width and color, and it also makes the label show as a
 * placeholder only while the text is empty.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

/**
 * Each color parameter overrides a single theme default, so callers can restyle part of the field
 * and keep the rest themed.
 */
@Composable
fun HandheldTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    singleLine: Boolean = true,
    containerColor: Color? = null,
    contentColor: Color? = null,
    placeholderColor: Color? = null,
    outlineColor: Color? = null,
    focusColor: Color? = null,
) {
    // This is set from hasFocus, so it is also true when a child holds focus; the decoration box
    // reads it on every recomposition.
    var focused by remember { mutableStateOf(false) }
    val colorScheme = MaterialTheme.colorScheme
    val semanticColors = LocalHandheldSemanticColors.current
    val resolvedFocusColor = focusColor ?: semanticColors.focusRing
    val resolvedContainerColor = containerColor ?: colorScheme.surface
    val resolvedContentColor = contentColor ?: colorScheme.onSurface
    val resolvedPlaceholderColor = placeholderColor ?: colorScheme.onSurfaceVariant
    // The 24% alpha applies only to the theme outline; an explicit outlineColor is used unchanged.
    val resolvedOutlineColor = outlineColor ?: colorScheme.outline.copy(alpha = 0.24f)
    // The merge keeps bodyLarge's size and spacing and replaces only its color.
    val textStyle = MaterialTheme.typography.bodyLarge.merge(TextStyle(color = resolvedContentColor))
    val interactionSource = remember { MutableInteractionSource() }
    // The caret uses the focus color, so it matches the focused border.
    val cursorBrush = SolidColor(resolvedFocusColor)

    // The caller's modifier comes first, and the minimum size follows, so a smaller caller size is
    // raised to 220dp wide and the touch-target height. The test tag is fixed, so every instance
    // carries the same tag.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .onFocusChanged { focused = it.hasFocus }
            .defaultMinSize(
                minWidth = 220.dp,
                minHeight = HandheldControlMetrics.minimumTouchTarget,
            )
            .testTag("obnofen-handheld-text-field"),
        enabled = enabled,
        singleLine = singleLine,
        textStyle = textStyle,
        interactionSource = interactionSource,
        cursorBrush = cursorBrush,
        decorationBox = { innerTextField ->
            val focusWidth = if (focused) {
                semanticColors.focusRingWidth
            } else {
                // An unfocused field keeps a 1dp hairline, so the field's edge stays visible on a
                // similar background.
                1.dp
            }
            val borderColor = if (focused) {
                // Only the container fill dims to 46% alpha when the field is disabled; the border
                // colors stay the same.
                resolvedFocusColor
            } else {
                resolvedOutlineColor
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .defaultMinSize(minHeight = HandheldControlMetrics.minimumTouchTarget)
                    .background(
                        color = resolvedContainerColor.copy(alpha = if (enabled) 1f else 0.46f),
                        shape = RoundedCornerShape(10.dp),
                    )
                    .border(
                        width = focusWidth,
                        color = borderColor,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The label acts as a placeholder while the field is empty.
                if (value.isEmpty()) {
                    // This text uses bodyLarge without the content color, so it shows in the
                    // placeholder color.
                    Text(
                        text = label,
                        style = MaterialTheme.typography.bodyLarge,
                        color = resolvedPlaceholderColor,
                    )
                }
                // This is drawn after the label, so typed text and the caret sit on top of it at
                // the top-start corner.
                innerTextField()
            }
        },
    )
}
