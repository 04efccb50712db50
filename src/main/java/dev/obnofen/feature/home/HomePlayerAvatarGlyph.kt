/*
 * Draws a small face mark on a Canvas, giving every position and size as a fraction of the canvas
 * width, height or shorter side so it scales with the modifier's size. Shapes paint in call order,
 * so the skin circle goes first and the hair, eyes and smile land on top of it.
 */
package dev.obnofen.feature.home

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke

/**
 * Simple player-avatar mark: a round face with a hair shape, dot eyes, and a smile.
 */
@Composable
fun HomePlayerAvatarGlyph(modifier: Modifier = Modifier) {
    Canvas(modifier = modifier) {
        val ink = Color(0xFF332500)
        val skin = Color(0xFFF2B782)
        // On a 100x100 canvas the face has radius 38 centred at (50, 54), spanning y 16 to 92.
        drawCircle(
            color = skin,
            radius = size.minDimension * 0.38f,
            center = Offset(size.width * 0.50f, size.height * 0.54f),
        )
        // The first curve arcs over the crown from left to right temple; the next two return
        // through a dip at (0.48, 0.27) to form a fringe edge, and close() fills the enclosed
        // region.
        val hair = Path().apply {
            moveTo(size.width * 0.20f, size.height * 0.45f)
            cubicTo(
                size.width * 0.23f,
                size.height * 0.12f,
                size.width * 0.72f,
                size.height * 0.06f,
                size.width * 0.81f,
                size.height * 0.43f,
            )
            cubicTo(
                size.width * 0.66f,
                size.height * 0.30f,
                size.width * 0.57f,
                size.height * 0.34f,
                size.width * 0.48f,
                size.height * 0.27f,
            )
            cubicTo(
                size.width * 0.39f,
                size.height * 0.38f,
                size.width * 0.30f,
                size.height * 0.31f,
                size.width * 0.20f,
                size.height * 0.45f,
            )
            close()
        }
        drawPath(path = hair, color = ink)
        drawCircle(
            color = ink,
            radius = size.minDimension * 0.035f,
            center = Offset(size.width * 0.39f, size.height * 0.53f),
        )
        drawCircle(
            color = ink,
            radius = size.minDimension * 0.035f,
            center = Offset(size.width * 0.61f, size.height * 0.53f),
        )
        // Angles run clockwise from three o'clock, so 24° to 156° traces the lower part of the
        // oval as a smile.
        drawArc(
            color = ink,
            startAngle = 24f,
            sweepAngle = 132f,
            useCenter = false,
            topLeft = Offset(size.width * 0.37f, size.height * 0.56f),
            size = Size(size.width * 0.26f, size.height * 0.20f),
            style = Stroke(width = size.minDimension * 0.045f, cap = StrokeCap.Round),
        )
    }
}
