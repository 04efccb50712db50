/*
 * Draws two small home-screen status indicators with Compose Canvas: a wireless symbol made of
 * three concentric arcs over a dot, and a battery glyph whose fill width follows the device's
 * charge level, with a percentage label on top. The battery composable reads the capacity, turns a
 * missing or out-of-range reading into an empty fill and a "--%" label, and passes the level as a
 * fraction to the private glyph drawer. Each indicator carries a test tag and a content
 * description built from string resources.
 */
package dev.obnofen.feature.home

import android.os.BatteryManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun HomeWirelessStatusIcon(modifier: Modifier = Modifier) {
    val iconColor = MaterialTheme.colorScheme.onBackground
    val wirelessStatusDescription = stringResource(R.string.home_wireless_status)
    Canvas(
        modifier = modifier
            .testTag("obnofen-home-wireless")
            .semantics(mergeDescendants = false) {
                contentDescription = wirelessStatusDescription
            }
    ) {
        // Uses the shorter side so the icon stays square, and centres it by offsetting half of the
        // leftover space on each axis.
        val iconSize = size.minDimension
        val origin = Offset((size.width - iconSize) / 2f, (size.height - iconSize) / 2f)
        // The arc centre sits 84% of the way down so the arcs fan out upward; for a 24px square it
        // lands at (12, 20.16).
        val arcOrigin = origin + Offset(x = iconSize / 2f, y = iconSize * 0.84f)
        val strokeWidth = iconSize * 0.088f

        // Radii run from outer to inner. The sweep from 228° to 312° is an 84° wedge centred on
        // 270°, which points straight up because Canvas angles grow clockwise.
        listOf(0.74f, 0.49f, 0.25f).forEach { radiusRatio ->
            val radius = iconSize * radiusRatio
            // drawArc takes the bounding square of the full circle, so its corner is the centre
            // minus the radius on both axes.
            val topLeft = arcOrigin - Offset(radius, radius)
            drawArc(
                color = iconColor,
                startAngle = 228f,
                sweepAngle = 84f,
                useCenter = false,
                topLeft = topLeft,
                size = Size(radius * 2f, radius * 2f),
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round)
            )
        }
        drawCircle(color = iconColor, radius = strokeWidth * 0.85f, center = arcOrigin)
    }
}

@Composable
internal fun HomeBatteryStatus() {
    val context = LocalContext.current
    // Keyed on the context, so the level is read when this enters composition or the context
    // changes, not on every recomposition. Any reading outside 0..100 becomes null.
    val batteryPercent = remember(context) {
        val batteryManager = context.getSystemService(BatteryManager::class.java)
        batteryManager
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }
    }
    // An unknown level draws an empty body rather than a guessed fill.
    val visibleLevel = batteryPercent ?: 0
    val batteryPercentDisplay = batteryPercent?.let { "$it%" } ?: "--%"
    val batteryStatusDescription = stringResource(R.string.home_battery_level, batteryPercentDisplay)
    Box(
        modifier = Modifier
            .width(36.dp)
            .height(16.dp)
            .testTag("obnofen-home-battery")
            .semantics(mergeDescendants = true) {
                contentDescription = batteryStatusDescription
            },
        contentAlignment = Alignment.Center
    ) {
        HomeBatteryGlyph(
            levelFraction = visibleLevel / 100f,
            modifier = Modifier.fillMaxSize()
        )
        Text(
            text = batteryPercentDisplay,
            modifier = Modifier.padding(end = 2.5.dp),
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.labelSmall.copy(
                fontWeight = FontWeight.Black,
                fontSize = 8.5.sp,
                letterSpacing = (-0.4).sp
            )
        )
    }
}

@Composable
private fun HomeBatteryGlyph(
    levelFraction: Float,
    modifier: Modifier = Modifier
) {
    val outlineColor = MaterialTheme.colorScheme.onBackground
    // Levels at or below 20% use the error colour. At 0% nothing is filled, so the colour is never
    // drawn.
    val fillColor = if (levelFraction <= 0.20f) {
        MaterialTheme.colorScheme.error.copy(alpha = 0.85f)
    } else {
        MaterialTheme.colorScheme.primary.copy(alpha = 0.38f)
    }

    Canvas(modifier = modifier) {
        val stroke = 1.2.dp.toPx()
        val capWidth = 2.2.dp.toPx()
        // In the 36x16dp box, the body is 31.8dp wide, leaving room for the cap and margins, and
        // 14dp tall with a 1dp top margin.
        val bodyWidth = size.width - capWidth - 2.dp.toPx()
        val bodyHeight = size.height - 2.dp.toPx()
        val bodyTop = 1.dp.toPx()

        drawRoundRect(
            color = outlineColor,
            topLeft = Offset(0.5.dp.toPx(), bodyTop),
            size = Size(bodyWidth, bodyHeight),
            cornerRadius = CornerRadius(3.5.dp.toPx()),
            style = Stroke(stroke)
        )
        // The cap starts at 33dp, 0.7dp past the body's right edge at 32.3dp. It is 38% of the
        // height tall and centred vertically.
        drawRoundRect(
            color = outlineColor.copy(alpha = 0.80f),
            topLeft = Offset(bodyWidth + 1.2.dp.toPx(), (size.height - size.height * 0.38f) / 2f),
            size = Size(capWidth, size.height * 0.38f),
            cornerRadius = CornerRadius(1.2.dp.toPx())
        )

        val innerPadding = stroke * 1.25f
        // The fill loses 1.25 strokes on each side and is then scaled by the clamped fraction. For
        // example, 31.8dp minus 3dp is 28.8dp, so 50% gives a 14.4dp fill.
        val innerWidth = ((bodyWidth - stroke * 2.5f).coerceAtLeast(0f) * levelFraction.coerceIn(0f, 1f))
        // Skips drawing when the level is zero or the body is too small to hold any fill.
        if (innerWidth > 0f) {
            drawRoundRect(
                color = fillColor,
                topLeft = Offset(innerPadding, bodyTop + innerPadding),
                size = Size(innerWidth, (bodyHeight - stroke * 2.5f).coerceAtLeast(0f)),
                cornerRadius = CornerRadius(2.2.dp.toPx())
            )
        }
    }
}
