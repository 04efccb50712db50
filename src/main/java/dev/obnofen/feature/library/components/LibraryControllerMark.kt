/*
 * Draws a small gamepad-like outline glyph on a Canvas in the theme's onSurfaceVariant colour: a
 * rounded body, a plus-shaped cross on the left and two dots on the right. Every position and
 * length is a fraction of the canvas size, so the glyph scales to whatever size the modifier gives
 * it. Only the stroke width is fixed, at 1.2dp.
 */
package dev.obnofen.feature.library.components

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun LibraryControllerMark(modifier: Modifier = Modifier) {
    val ink = MaterialTheme.colorScheme.onSurfaceVariant
    // The draw lambda is remembered with ink as its key, so it is rebuilt only when the theme
    // colour changes and not on every recomposition.
    Canvas(
        modifier = modifier.testTag("obnofen-library-controller-mark"),
        onDraw = remember<DrawScope.() -> Unit>(ink) {
            {
                // Converted to pixels inside the draw scope so the current density applies. The
                // dot radius below is also derived from this value.
                val stroke = 1.2.dp.toPx()
                // The body is inset 8% at each side and 18% at top and bottom. For example, a
                // 100x50 px canvas gives a rectangle spanning x 8..92 and y 9..41, with corner
                // radius 11.
                drawRoundRect(
                    color = ink,
                    topLeft = Offset(size.width * 0.08f, size.height * 0.18f),
                    size = Size(size.width * 0.84f, size.height * 0.64f),
                    cornerRadius = CornerRadius(size.height * 0.22f, size.height * 0.22f),
                    style = Stroke(width = stroke),
                )
                // Both cross arms scale with height only, reaching 13% of the height each way from
                // the centre. On a 50 px tall canvas each arm is 6.5 px, so the bar is 13 px long.
                val dpadCenter = Offset(size.width * 0.31f, size.height * 0.50f)
                val dpadLength = size.height * 0.13f
                drawLine(
                    color = ink,
                    start = dpadCenter - Offset(dpadLength, 0f),
                    end = dpadCenter + Offset(dpadLength, 0f),
                    strokeWidth = stroke,
                )
                drawLine(
                    color = ink,
                    start = dpadCenter - Offset(0f, dpadLength),
                    end = dpadCenter + Offset(0f, dpadLength),
                    strokeWidth = stroke,
                )
                // The two dots have radius 0.9 times the stroke width. The first sits higher and
                // further left than the second, so they form a diagonal pair.
                drawCircle(
                    color = ink,
                    radius = stroke * 0.9f,
                    center = Offset(size.width * 0.68f, size.height * 0.42f),
                )
                drawCircle(
                    color = ink,
                    radius = stroke * 0.9f,
                    center = Offset(size.width * 0.77f, size.height * 0.58f),
                )
            }
        },
    )
}
