/*
 * Draws a tint-coloured glyph on a Compose Canvas: two outlined side blocks, an outlined centre
 * panel between them, and a filled dot in each block. Sizes are fractions of the canvas size, so
 * the glyph scales with the modifier; only the stroke width is fixed in dp.
 */
package dev.obnofen.feature.home

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/**
 * The panel starts and ends one stroke width clear of the 22%-wide blocks and spans 13% to 87% of
 * the height. For a 100 by 40 px canvas with a 2.7 px stroke, the blocks are 22 px wide, the panel
 * spans x 24.7 to 75.3, and the dots have a 2.8 px radius.
 */
@Composable
internal fun HomeFooterControllerGlyph(
    tint: Color,
    modifier: Modifier = Modifier,
): Unit =
    Canvas(
        modifier = modifier,
        onDraw = {
            val stroke = 1.35.dp.toPx()
            val controllerWidth = size.width * 0.22f
            val centerLeft = controllerWidth + stroke
            val centerWidth = size.width - ((controllerWidth + stroke) * 2f)
            val cornerValue = size.height * 0.32f
            val corner = CornerRadius(x = cornerValue, y = cornerValue)
            drawRoundRect(
                color = tint,
                size = Size(controllerWidth, size.height),
                cornerRadius = corner,
                style = Stroke(width = stroke),
            )
            drawRoundRect(
                color = tint,
                topLeft = Offset(x = size.width - controllerWidth, y = 0f),
                size = Size(controllerWidth, size.height),
                cornerRadius = corner,
                style = Stroke(width = stroke),
            )
            drawRoundRect(
                color = tint,
                topLeft = Offset(x = centerLeft, y = size.height * 0.13f),
                size = Size(centerWidth, size.height * 0.74f),
                cornerRadius = CornerRadius(stroke, stroke),
                style = Stroke(width = stroke),
            )
            drawCircle(
                color = tint,
                radius = size.height * 0.07f,
                center = Offset(x = controllerWidth * 0.5f, y = size.height * 0.36f),
            )
            drawCircle(
                color = tint,
                radius = size.height * 0.07f,
                center = Offset(x = size.width - (controllerWidth * 0.5f), y = size.height * 0.64f),
            )
        },
    )
