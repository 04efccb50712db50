/*
 * Renders a single-line text input for handheld dialogs. It has an optional caption above, a
 * rounded field whose outline shows focus and error state, and an optional error message below.
 * The caller owns the text: each edit goes to onValueChange, and the field shows whatever value is
 * passed back in. Focus is kept in local state, set by onFocusChanged and read inside the
 * decoration box to choose the border width and color. Pressing the keyboard's Done action calls
 * onDone when one is given.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun HandheldDialogTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    error: String? = null,
    onDone: (() -> Unit)? = null,
    keyboardOptions: KeyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    // Starts false and changes only through the onFocusChanged modifier below, so the border
    // restyles on the recomposition after focus moves.
    var focused by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        // The caption is dropped when the label is blank or when LocalHandheldCompactEditor is
        // true, so in compact editors the field stands without a visible title.
        if (label.isNotBlank() && !LocalHandheldCompactEditor.current) {
            Text(
                text = label,
                color = HandheldDialogColors.secondaryText,
                style = MaterialTheme.typography.labelLarge,
                modifier = Modifier.padding(bottom = 7.dp),
            )
        }
        // The outer modifier and the decoration Box both apply the minimum touch-target height, so
        // the field stays tappable even if the caller's modifier makes it shorter.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyLarge.merge(
                TextStyle(color = HandheldDialogColors.primaryText),
            ),
            cursorBrush = SolidColor(HandheldDialogColors.selection),
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            visualTransformation = visualTransformation,
            interactionSource = remember { MutableInteractionSource() },
            modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = HandheldControlMetrics.minimumTouchTarget)
                .onFocusChanged { focused = it.hasFocus }
                .testTag("obnofen-handheld-dialog-text-field"),
            decorationBox = { innerTextField ->
                val borderWidth =
                    if (focused) {
                        // The focused border takes its width from the semantic colors in scope, so
                        // the focus ring matches other handheld controls.
                        LocalHandheldSemanticColors.current.focusRingWidth
                    } else {
                        1.dp
                    }
                val borderColor =
                    when {
                        // Focus is checked before error, so a focused field with an error gets the
                        // selection outline. The error outline shows only when the field is
                        // unfocused, while the message below stays either way.
                        focused -> HandheldDialogColors.selection
                        error != null -> HandheldDialogColors.error
                        else -> HandheldDialogColors.divider
                    }
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .defaultMinSize(minHeight = HandheldControlMetrics.minimumTouchTarget)
                        .background(
                            HandheldDialogColors.focusedRow,
                            RoundedCornerShape(10.dp),
                        )
                        .border(
                            borderWidth,
                            borderColor,
                            RoundedCornerShape(10.dp),
                        )
                        .padding(horizontal = 14.dp, vertical = 11.dp),
                ) {
                    // Draws the editable text and cursor inside the padded, bordered box. The
                    // decoration box must call it for the input to appear.
                    innerTextField()
                }
            },
        )
        // The test is for null, not blank. An empty error string still renders an empty message
        // row with its top padding and gives the unfocused field the error border.
        if (error != null) {
            Text(
                text = error,
                color = HandheldDialogColors.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
    }
}
