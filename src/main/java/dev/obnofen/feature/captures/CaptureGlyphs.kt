/*
 * Draws two small scalable illustrations on a Compose Canvas: a thumbnail chosen by artifact kind
 * and a gamepad mark. Every coordinate is a fraction of the canvas width, height or shorter side,
 * so each figure scales with whatever size the modifier gives. Theme colors are read before
 * entering Canvas, because the drawing lambda is not a composable context.
 */
package dev.obnofen.feature.captures

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import dev.obnofen.core.model.ArtifactKind

/**
 * Paints a diagonal background gradient first, then draws the figure for the given kind on top of
 * it.
 */
@Composable
fun CaptureThumbnail(kind: ArtifactKind, modifier: Modifier = Modifier) {
    val paper = MaterialTheme.colorScheme.surfaceVariant
    val document = MaterialTheme.colorScheme.surface
    val outline = MaterialTheme.colorScheme.outline
    val primary = MaterialTheme.colorScheme.primary
    val muted = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier = modifier) {
        // The gradient runs from the top-left to the bottom-right corner, fading the paper color
        // to 72% alpha.
        drawRect(
            brush = Brush.linearGradient(
                colors = listOf(paper, paper.copy(alpha = 0.72f)),
                start = Offset.Zero,
                end = Offset(size.width, size.height),
            )
        )
        when (kind) {
            ArtifactKind.CAPTURE -> {
                // Landscape picture: a sun above two ridge silhouettes.
                val radius = size.minDimension * 0.075f
                // The sun radius is 7.5% of the shorter side. On a 200×100 canvas that gives a
                // radius of 7.5, centered at (152, 27).
                drawCircle(primary.copy(alpha = 0.72f), radius, Offset(size.width * 0.76f, size.height * 0.27f))
                // The far ridge is drawn before the near ridge so the near one overlaps it.
                // Closing the path joins the right edge at 0.84h back to the start at 0.82h.
                val farRidge = Path().apply {
                    moveTo(0f, size.height * 0.82f)
                    lineTo(size.width * 0.29f, size.height * 0.43f)
                    lineTo(size.width * 0.47f, size.height * 0.67f)
                    lineTo(size.width * 0.64f, size.height * 0.49f)
                    lineTo(size.width, size.height * 0.84f)
                    close()
                }
                drawPath(farRidge, outline.copy(alpha = 0.48f))
                // The near ridge starts and ends at the bottom corners, so it fills the whole base
                // of the picture.
                val nearRidge = Path().apply {
                    moveTo(0f, size.height)
                    lineTo(size.width * 0.38f, size.height * 0.56f)
                    lineTo(size.width * 0.61f, size.height * 0.78f)
                    lineTo(size.width * 0.79f, size.height * 0.61f)
                    lineTo(size.width, size.height * 0.76f)
                    lineTo(size.width, size.height)
                    close()
                }
                drawPath(nearRidge, muted.copy(alpha = 0.58f))
            }
            ArtifactKind.DIAGNOSTIC_REPORT -> {
                // Centered page with a folded corner and a few text lines.
                val pageWidth = size.width * 0.34f
                val pageHeight = size.height * 0.70f
                // Centers the page. On a width of 200, the page is 68 wide and its left edge sits
                // at 66.
                val left = (size.width - pageWidth) / 2f
                val top = (size.height - pageHeight) / 2f
                val fold = pageWidth * 0.22f
                // The fill comes before the same-shaped stroke, so the outline stays visible on
                // top.
                drawRoundRect(document, Offset(left, top), Size(pageWidth, pageHeight), CornerRadius(size.minDimension * 0.025f))
                drawRoundRect(outline.copy(alpha = 0.72f), Offset(left, top), Size(pageWidth, pageHeight), CornerRadius(size.minDimension * 0.025f), style = Stroke(size.minDimension * 0.014f))
                // The path is left open, so only the two inner edges of the fold are stroked.
                val corner = Path().apply {
                    moveTo(left + pageWidth - fold, top)
                    lineTo(left + pageWidth - fold, top + fold)
                    lineTo(left + pageWidth, top + fold)
                }
                drawPath(corner, primary, style = Stroke(size.minDimension * 0.018f, cap = StrokeCap.Round))
                // The rows sit at 35%, 48%, 61% and 74% of the page height. The first row uses the
                // primary color, and the last ends at 64% of the page width to look like a short
                // final line.
                repeat(4) { row ->
                    val y = top + pageHeight * (0.35f + row * 0.13f)
                    drawLine(
                        color = if (row == 0) primary else muted.copy(alpha = 0.62f),
                        start = Offset(left + pageWidth * 0.20f, y),
                        end = Offset(left + pageWidth * if (row == 3) 0.64f else 0.80f, y),
                        strokeWidth = size.minDimension * 0.018f,
                        cap = StrokeCap.Round,
                    )
                }
            }
        }
    }
}

@Composable
fun CaptureControllerMark(modifier: Modifier = Modifier) {
    val color = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(modifier = modifier) {
        // Gamepad outline with a d-pad cross on the left and two buttons on the right.
        val stroke = size.minDimension * 0.09f
        drawRoundRect(
            color = color.copy(alpha = 0.78f),
            topLeft = Offset(size.width * 0.08f, size.height * 0.18f),
            size = Size(size.width * 0.84f, size.height * 0.64f),
            cornerRadius = CornerRadius(size.height * 0.24f),
            style = Stroke(stroke),
        )
        // The two arms cross at (0.31w, 0.5h). The horizontal arm spans 0.23w to 0.39w and the
        // vertical arm spans 0.34h to 0.66h.
        drawLine(color, Offset(size.width * 0.23f, size.height * 0.50f), Offset(size.width * 0.39f, size.height * 0.50f), stroke, cap = StrokeCap.Round)
        drawLine(color, Offset(size.width * 0.31f, size.height * 0.34f), Offset(size.width * 0.31f, size.height * 0.66f), stroke, cap = StrokeCap.Round)
        // Each button's radius is 0.65 times the stroke width, and the two buttons are offset
        // diagonally.
        drawCircle(color, stroke * 0.65f, Offset(size.width * 0.69f, size.height * 0.43f))
        drawCircle(color, stroke * 0.65f, Offset(size.width * 0.79f, size.height * 0.59f))
    }
}
