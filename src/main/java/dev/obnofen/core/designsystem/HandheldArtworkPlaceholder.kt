/*
 * Fills its whole space with a surface-coloured placeholder for missing artwork. A full-size
 * canvas draws two faint overlapping square outlines near the top-right, and a column pinned
 * bottom-left shows the given title above a fixed secondary label. All colours and text styles
 * come from the current MaterialTheme, so the placeholder follows the active colour scheme.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun HandheldArtworkPlaceholder(
    title: String,
    modifier: Modifier = Modifier
) {
    // Read once here so the Canvas draw lambda, which is not composable, can still use the theme
    // colours.
    val colors = MaterialTheme.colorScheme

    Box(modifier = modifier.fillMaxSize().background(colors.surface)) {
        // Two faint overlapping square outlines in the top-right corner
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Squares scale with width only. At 300 px wide each side is 84 px, so the first
            // square sits at x 182.4, y 33.6 and ends 33.6 px from the right edge.
            val squareSize = size.width * 0.28f
            drawRect(
                color = colors.onSurface.copy(alpha = 0.08f),
                topLeft = Offset(size.width - squareSize * 1.4f, squareSize * 0.4f),
                size = Size(squareSize, squareSize),
                style = Stroke(width = 2.dp.toPx())
            )
            // Shifted 0.2 of a side left and down (16.8 px at 300 px wide) and slightly fainter,
            // so it overlaps the first square.
            drawRect(
                color = colors.onSurface.copy(alpha = 0.06f),
                topLeft = Offset(size.width - squareSize * 1.6f, squareSize * 0.6f),
                size = Size(squareSize, squareSize),
                style = Stroke(width = 2.dp.toPx())
            )
        }
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(14.dp)
        ) {
            // Long titles stop at three lines with an ellipsis, which keeps the text in the bottom
            // corner.
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = colors.onSurface,
                fontWeight = FontWeight.Medium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                text = "暂无封面",
                modifier = Modifier.padding(top = 5.dp),
                style = MaterialTheme.typography.labelSmall,
                color = colors.onSurfaceVariant
            )
        }
    }
}
