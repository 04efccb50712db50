/*
 * Draws two small outlined controller icons on Compose canvases in a single tint. All positions
 * are fractions of the canvas width or height, and stroke widths scale with the shorter side, so
 * both icons follow whatever size the modifier gives. The title glyph draws one right-hand outline
 * through the private helper and tilts it; the pad glyph draws its wide body, stick, cross and
 * buttons directly.
 */
package dev.obnofen.feature.controllers.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate

@Composable
fun ControllerTitleGlyph(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        // Negative degrees turn anticlockwise in Compose, tilting the upright outline about the
        // canvas centre.
        rotate(-38f, pivot = center) {
            // On a 100x100 canvas the body is 56x90 at (22,5), centred horizontally, with a 7.5
            // stroke.
            drawJoyCon(tint, Offset(size.width * 0.22f, size.height * 0.05f), Size(size.width * 0.56f, size.height * 0.90f), true, size.minDimension * 0.075f)
        }
    }
}

// Outlined Joy-Con; [right] picks the stick position and whether a small dot or a horizontal bar is drawn.
private fun DrawScope.drawJoyCon(color: Color, topLeft: Offset, joyconSize: Size, right: Boolean, stroke: Float) {
    drawRoundRect(color, topLeft, joyconSize, CornerRadius(joyconSize.width * 0.38f), style = Stroke(stroke, cap = StrokeCap.Round))
    val x = topLeft.x + joyconSize.width * 0.50f
    // The stick radius is 11% of the body width, placed at 66% of its height when right and 34%
    // otherwise.
    drawCircle(color, joyconSize.width * 0.11f, Offset(x, topLeft.y + joyconSize.height * if (right) 0.66f else 0.34f))
    if (right) drawCircle(color, joyconSize.width * 0.055f, Offset(x, topLeft.y + joyconSize.height * 0.31f))
    else {
        // The bar spans 26% of the body width and uses a thinner stroke than the outline.
        drawLine(color, Offset(x - joyconSize.width * 0.13f, topLeft.y + joyconSize.height * 0.69f), Offset(x + joyconSize.width * 0.13f, topLeft.y + joyconSize.height * 0.69f), stroke * 0.72f, cap = StrokeCap.Round)
    }
}

@Composable
fun ControllerPadGlyph(tint: Color, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val stroke = size.minDimension * 0.07f
        drawRoundRect(tint, Offset(size.width * 0.08f, size.height * 0.22f), Size(size.width * 0.84f, size.height * 0.60f), CornerRadius(size.height * 0.25f), style = Stroke(stroke, cap = StrokeCap.Round))
        drawCircle(tint, size.minDimension * 0.075f, Offset(size.width * 0.31f, size.height * 0.52f))
        // This line and the next cross at (0.30w, 0.66h), each 0.16 long, under the stick.
        drawLine(tint, Offset(size.width * 0.22f, size.height * 0.66f), Offset(size.width * 0.38f, size.height * 0.66f), stroke * 0.76f, cap = StrokeCap.Round)
        drawLine(tint, Offset(size.width * 0.30f, size.height * 0.58f), Offset(size.width * 0.30f, size.height * 0.74f), stroke * 0.76f, cap = StrokeCap.Round)
        // Two diagonal buttons on the right side of the body.
        drawCircle(tint, size.minDimension * 0.052f, Offset(size.width * 0.67f, size.height * 0.50f))
        drawCircle(tint, size.minDimension * 0.052f, Offset(size.width * 0.76f, size.height * 0.61f))
    }
}
