/*
 * Draws a fixed set of line-art home-screen icons straight onto a Compose Canvas, without image
 * resources. HomeGlyphIcon picks one private DrawScope extension for each HomeSystemIcon value and
 * passes it the tint and a stroke width taken from the canvas size. Most shapes are placed as
 * fractions of the canvas width and height, so those icons scale with the size the modifier gives
 * and stretch on a non-square canvas. The drawing helpers share no state: each reads only size or
 * center and its two arguments.
 */
package dev.obnofen.feature.home

import androidx.compose.foundation.Canvas
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws the chosen icon in tint. The default tint reads MaterialTheme, so it is resolved during
 * composition. The canvas gets its size only from modifier, so the caller must give it one or
 * nothing is drawn.
 */
@Composable
internal fun HomeGlyphIcon(
    icon: HomeSystemIcon,
    modifier: Modifier = Modifier,
    tint: Color = MaterialTheme.colorScheme.onSurfaceVariant,
) {
    Canvas(modifier = modifier) {
        // Stroke width is 7.5% of the shorter side, so a 48 px canvas gives 3.6 px lines. Every
        // helper derives its line widths from this one value.
        val stroke = size.minDimension * 0.075f
        when (icon) {
            HomeSystemIcon.ALL_GAMES -> drawAllGamesIcon(tint, stroke)
            HomeSystemIcon.GAME_CENTER -> drawGameCenterIcon(tint, stroke)
            HomeSystemIcon.CLOUD_LIBRARY -> drawCloudLibraryIcon(tint, stroke)
            HomeSystemIcon.IMPORT -> drawImportIcon(tint, stroke)
            HomeSystemIcon.CONTROLLERS -> drawControllerIcon(tint, stroke)
            HomeSystemIcon.CAPTURES -> drawCaptureIcon(tint, stroke)
            HomeSystemIcon.SETTINGS -> drawSettingsIcon(tint, stroke)
            HomeSystemIcon.POWER -> drawPowerIcon(tint, stroke)
        }
    }
}

/**
 * The frame spans x 0.12 to 0.88 and y 0.22 to 0.80, which centres it horizontally. Its corner
 * radius equals the stroke width.
 */
private fun DrawScope.drawCaptureIcon(color: Color, stroke: Float) {
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.12f, size.height * 0.22f),
        size = Size(size.width * 0.76f, size.height * 0.58f),
        cornerRadius = CornerRadius(stroke, stroke),
        style = Stroke(width = stroke),
    )
    // No style is given, so this dot is filled rather than outlined.
    drawCircle(
        color = color,
        radius = size.minDimension * 0.055f,
        center = Offset(size.width * 0.69f, size.height * 0.40f),
    )
    // The path is left open, so only the zig-zag line is stroked. All of its points sit inside the
    // frame, at x 0.21 to 0.79 and no lower than y 0.68.
    val landscape = Path().apply {
        moveTo(size.width * 0.21f, size.height * 0.68f)
        lineTo(size.width * 0.39f, size.height * 0.49f)
        lineTo(size.width * 0.53f, size.height * 0.62f)
        lineTo(size.width * 0.64f, size.height * 0.53f)
        lineTo(size.width * 0.79f, size.height * 0.68f)
    }
    drawPath(
        path = landscape,
        color = color,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
}

private fun DrawScope.drawCloudLibraryIcon(color: Color, stroke: Float) {
    // Three cubic curves make the left lobe, the top bulge and the right lobe. close() then adds
    // the straight bottom edge back from x 0.75 to 0.22 at y 0.72.
    val cloud = Path().apply {
        moveTo(size.width * 0.22f, size.height * 0.72f)
        cubicTo(size.width * 0.08f, size.height * 0.72f, size.width * 0.08f, size.height * 0.48f, size.width * 0.25f, size.height * 0.46f)
        cubicTo(size.width * 0.30f, size.height * 0.20f, size.width * 0.65f, size.height * 0.17f, size.width * 0.73f, size.height * 0.43f)
        cubicTo(size.width * 0.92f, size.height * 0.45f, size.width * 0.92f, size.height * 0.72f, size.width * 0.75f, size.height * 0.72f)
        close()
    }
    drawPath(
        path = cloud,
        color = color,
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    // The shaft runs from y 0.39 to 0.64. The two head strokes below it are mirrored about x 0.50
    // and meet at its lower end, (0.50, 0.64).
    drawLine(
        color = color,
        start = Offset(size.width * 0.50f, size.height * 0.39f),
        end = Offset(size.width * 0.50f, size.height * 0.64f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = color,
        start = Offset(size.width * 0.39f, size.height * 0.53f),
        end = Offset(size.width * 0.50f, size.height * 0.64f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
    drawLine(
        color = color,
        start = Offset(size.width * 0.61f, size.height * 0.53f),
        end = Offset(size.width * 0.50f, size.height * 0.64f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}

/**
 * Two rounded outlines sit side by side. With halfWidth 0.34, the left one spans x 0.10 to 0.44
 * and the right one 0.56 to 0.90, leaving a centred 0.12 gap. Both run from y 0.08 to 0.92. On a
 * 48 px canvas the corner radius is 16.32 × 0.42 ≈ 6.85 px.
 */
private fun DrawScope.drawControllerIcon(color: Color, stroke: Float) {
    val halfWidth = size.width * 0.34f
    val controllerHeight = size.height * 0.84f
    val top = size.height * 0.08f
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.10f, top),
        size = Size(halfWidth, controllerHeight),
        cornerRadius = CornerRadius(halfWidth * 0.42f, halfWidth * 0.42f),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.56f, top),
        size = Size(halfWidth, controllerHeight),
        cornerRadius = CornerRadius(halfWidth * 0.42f, halfWidth * 0.42f),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    // These three dots are filled, with radii of 7.5%, 5.5% and 3.3% of the shorter side.
    drawCircle(
        color = color,
        radius = size.minDimension * 0.075f,
        center = Offset(size.width * 0.27f, size.height * 0.34f),
    )
    drawCircle(
        color = color,
        radius = size.minDimension * 0.055f,
        center = Offset(size.width * 0.73f, size.height * 0.66f),
    )
    drawCircle(
        color = color,
        radius = size.minDimension * 0.033f,
        center = Offset(size.width * 0.73f, size.height * 0.42f),
    )
    // These marks use 78% of the stroke width: a horizontal dash on the left half, then a plus on
    // the right half centred at (0.73, 0.28) with arms reaching 0.06 each way.
    drawLine(color, Offset(size.width * 0.21f, size.height * 0.64f), Offset(size.width * 0.33f, size.height * 0.64f), stroke * 0.78f, StrokeCap.Round)
    drawLine(color, Offset(size.width * 0.73f, size.height * 0.22f), Offset(size.width * 0.73f, size.height * 0.34f), stroke * 0.78f, StrokeCap.Round)
    drawLine(color, Offset(size.width * 0.67f, size.height * 0.28f), Offset(size.width * 0.79f, size.height * 0.28f), stroke * 0.78f, StrokeCap.Round)
}

/**
 * The frame and handle match drawImportIcon value for value, but the code is copied rather than
 * shared. A change to one icon's outline must be repeated in the other to keep them alike.
 */
private fun DrawScope.drawGameCenterIcon(color: Color, stroke: Float) {
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.15f, size.height * 0.28f),
        size = Size(size.width * 0.70f, size.height * 0.60f),
        cornerRadius = CornerRadius(stroke, stroke),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    // The curve starts and ends at y 0.30, just below the frame's top edge at 0.28. Its ends
    // therefore overlap the frame's stroke instead of leaving a gap, and its control points lift
    // the arch to about y 0.14.
    val handle = Path().apply {
        moveTo(size.width * 0.32f, size.height * 0.30f)
        cubicTo(size.width * 0.32f, size.height * 0.08f, size.width * 0.68f, size.height * 0.08f, size.width * 0.68f, size.height * 0.30f)
    }
    drawPath(handle, color, style = Stroke(width = stroke, cap = StrokeCap.Round))
    // This closed diamond is centred at (0.50, 0.58) inside the frame and drawn at 85% of the
    // stroke width.
    drawPath(
        path = Path().apply {
            moveTo(size.width * 0.50f, size.height * 0.44f)
            lineTo(size.width * 0.57f, size.height * 0.58f)
            lineTo(size.width * 0.50f, size.height * 0.72f)
            lineTo(size.width * 0.43f, size.height * 0.58f)
            close()
        },
        color = color,
        style = Stroke(width = stroke * 0.85f, cap = StrokeCap.Round),
    )
}

/**
 * Uses the same frame and handle as drawGameCenterIcon, with a downward arrow inside in place of
 * the diamond.
 */
private fun DrawScope.drawImportIcon(color: Color, stroke: Float) {
    drawRoundRect(
        color = color,
        topLeft = Offset(size.width * 0.15f, size.height * 0.28f),
        size = Size(size.width * 0.70f, size.height * 0.60f),
        cornerRadius = CornerRadius(stroke, stroke),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    val handle = Path().apply {
        moveTo(size.width * 0.32f, size.height * 0.30f)
        cubicTo(size.width * 0.32f, size.height * 0.08f, size.width * 0.68f, size.height * 0.08f, size.width * 0.68f, size.height * 0.30f)
    }
    drawPath(handle, color, style = Stroke(width = stroke, cap = StrokeCap.Round))
    // The shaft ends at y 0.72 while the heads meet at 0.73. The round caps cover that hundredth,
    // so the joint shows no notch.
    drawLine(color, Offset(size.width * 0.50f, size.height * 0.42f), Offset(size.width * 0.50f, size.height * 0.72f), stroke, StrokeCap.Round)
    drawLine(color, Offset(size.width * 0.39f, size.height * 0.62f), Offset(size.width * 0.50f, size.height * 0.73f), stroke, StrokeCap.Round)
    drawLine(color, Offset(size.width * 0.61f, size.height * 0.62f), Offset(size.width * 0.50f, size.height * 0.73f), stroke, StrokeCap.Round)
}

/**
 * Compose measures angles clockwise from the positive x axis. The arc starts at -48°, up and to
 * the right, and sweeps to 228°, up and to the left. That leaves an 84° gap centred on the top, at
 * 270°.
 */
private fun DrawScope.drawPowerIcon(color: Color, stroke: Float) {
    drawArc(
        color = color,
        startAngle = -48f,
        sweepAngle = 276f,
        useCenter = false,
        topLeft = Offset(size.width * 0.15f, size.height * 0.15f),
        size = Size(size.width * 0.70f, size.height * 0.70f),
        style = Stroke(width = stroke, cap = StrokeCap.Round),
    )
    // The bar passes through the arc's gap. It starts at y 0.08, above the arc's top at 0.15, and
    // stops at 0.48, just short of the centre.
    drawLine(
        color = color,
        start = Offset(size.width * 0.50f, size.height * 0.08f),
        end = Offset(size.width * 0.50f, size.height * 0.48f),
        strokeWidth = stroke,
        cap = StrokeCap.Round,
    )
}

/**
 * Sizes come from minDimension and the grid is placed from center, so the squares stay square on
 * any canvas. For example, at 100 px the cell is 25 and the gap 12. The offset is 25 + 6 = 31, so
 * start is 19 and the squares sit at 19 and 56, reaching 81.
 */
private fun DrawScope.drawAllGamesIcon(color: Color, stroke: Float) {
    val cell = size.minDimension * 0.25f
    val gap = size.minDimension * 0.12f
    val start = center - Offset(cell + gap / 2, cell + gap / 2)
    repeat(2) { row ->
        repeat(2) { column ->
            val topLeft = start + Offset(column * (cell + gap), row * (cell + gap))
            drawRoundRect(
                color = color,
                topLeft = topLeft,
                size = Size(cell, cell),
                cornerRadius = CornerRadius(stroke * 0.7f, stroke * 0.7f),
            )
        }
    }
}

/**
 * The outer ring has radius 0.29 and the hub 0.09 of the shorter side, both drawn as outlines
 * around the canvas centre.
 */
private fun DrawScope.drawSettingsIcon(color: Color, stroke: Float) {
    drawCircle(
        color = color,
        radius = size.minDimension * 0.29f,
        center = center,
        style = Stroke(width = stroke),
    )
    drawCircle(
        color = color,
        radius = size.minDimension * 0.09f,
        center = center,
        style = Stroke(width = stroke),
    )
    // Teeth are placed every 45° starting at 0°, which points right. Each runs radially from 0.32
    // to 0.44 of the shorter side. Half the stroke (0.0375) puts the ring's outer edge at 0.3275,
    // so each tooth overlaps it. The round cap ends at 0.4775, inside the canvas.
    repeat(8) { index ->
        val angle = Math.toRadians(index * 45.0)
        val inner = size.minDimension * 0.32f
        val outer = size.minDimension * 0.44f
        val startPoint = center + Offset((cos(angle) * inner).toFloat(), (sin(angle) * inner).toFloat())
        val endPoint = center + Offset((cos(angle) * outer).toFloat(), (sin(angle) * outer).toFloat())
        drawLine(
            color = color,
            start = startPoint,
            end = endPoint,
            strokeWidth = stroke,
            cap = StrokeCap.Round,
        )
    }
}
