/*
 * Draws two small settings icons on fixed-size Compose canvases: a toothed gear and a controller
 * outline. Every coordinate and length is a fraction of the canvas size, so shapes and stroke
 * widths stay in proportion. Both icons take their tint from the theme's onSurfaceVariant color
 * and carry a test tag so UI tests can locate them.
 */
package dev.obnofen.feature.settings

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun SettingsGearGlyph(modifier: Modifier = Modifier) {
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    // Used to paint the centre hole, so the hole shows the theme background rather than whatever
    // lies beneath the icon.
    val background = MaterialTheme.colorScheme.background
    Canvas(
        modifier
            .size(20.dp)
            .testTag("obnofen-settings-gear-glyph"),
    ) {
        val center = Offset(size.width / 2f, size.height / 2f)
        // This is the full minimum dimension, not half of it: at 20dp the inner radius is 7dp and
        // the outer is 9.6dp, which still fits inside the 10dp half-width.
        val radius = size.minDimension
        val innerRadius = radius * 0.35f
        val outerRadius = radius * 0.48f
        val path = Path()
        // 32 vertices; the 2nd and 3rd of every group of four sit on the outer radius to form the teeth.
        repeat(32) { index ->
            val angle = Math.toRadians((index * 360.0 / 32.0) - 90.0)
            // Each step is 11.25 degrees, and the minus 90 puts vertex 0 at the top because screen
            // y grows downward. For example, indices 1 and 2 sit at -78.75 and -67.5 degrees on
            // the outer radius and form the first of eight teeth.
            val currentRadius = if (index % 4 == 1 || index % 4 == 2) outerRadius else innerRadius
            val point = center + Offset(
                x = kotlin.math.cos(angle).toFloat(),
                y = kotlin.math.sin(angle).toFloat(),
            ) * currentRadius
            // Vertex 0 starts the outline; the close call after the loop joins vertex 31 back to
            // it.
            if (index == 0) {
                path.moveTo(point.x, point.y)
            } else {
                path.lineTo(point.x, point.y)
            }
        }
        path.close()
        drawPath(path, tint)
        // At 20dp the hole radius is 0.16 × 20 = 3.2dp, painted over the filled gear.
        drawCircle(background, radius * 0.16f, center)
    }
}

@Composable
fun SettingsControllerGlyph(modifier: Modifier = Modifier) {
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    Canvas(
        modifier
            .size(width = 31.dp, height = 19.dp)
            .testTag("obnofen-settings-controller-glyph"),
    ) {
        // At 19dp tall this is about 1.6dp, and it is shared by the outline, the lines and the dot
        // radius.
        val stroke = size.height * 0.085f
        // The body spans 9% to 91% of the width and 10% to 79% of the height; as a stroke, the
        // line straddles that edge.
        drawRoundRect(
            color = tint,
            topLeft = Offset(size.width * 0.09f, size.height * 0.10f),
            size = androidx.compose.ui.geometry.Size(size.width * 0.82f, size.height * 0.69f),
            cornerRadius = androidx.compose.ui.geometry.CornerRadius(size.height * 0.24f),
            style = Stroke(width = stroke),
        )
        // This line and the next slant down and outward from the lower body, mirrored about the
        // centre (0.17 and 0.83).
        drawLine(
            tint,
            Offset(size.width * 0.17f, size.height * 0.66f),
            Offset(size.width * 0.10f, size.height * 0.94f),
            stroke,
            StrokeCap.Round,
        )
        drawLine(
            tint,
            Offset(size.width * 0.83f, size.height * 0.66f),
            Offset(size.width * 0.90f, size.height * 0.94f),
            stroke,
            StrokeCap.Round,
        )
        // This line and the next form a cross centred at (0.27w, 0.51h). Its arms are 0.24 × 19 ≈
        // 4.6dp and 0.14 × 31 ≈ 4.3dp, so they come out nearly equal.
        drawLine(
            tint,
            Offset(size.width * 0.27f, size.height * 0.39f),
            Offset(size.width * 0.27f, size.height * 0.63f),
            stroke,
            StrokeCap.Round,
        )
        drawLine(
            tint,
            Offset(size.width * 0.20f, size.height * 0.51f),
            Offset(size.width * 0.34f, size.height * 0.51f),
            stroke,
            StrokeCap.Round,
        )
        // This dot and the next are filled, about 1.5dp in radius, and offset diagonally on the
        // right side.
        drawCircle(
            tint,
            radius = stroke * 0.95f,
            center = Offset(size.width * 0.68f, size.height * 0.43f),
        )
        drawCircle(
            tint,
            radius = stroke * 0.95f,
            center = Offset(size.width * 0.77f, size.height * 0.57f),
        )
    }
}
