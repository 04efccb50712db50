// Stand-in for the compose-cupertino library (io.github.alexzhirkevich:cupertino), which no reachable registry serves:
// the iOS-style activity indicator (eight ticks, the bright one stepping round once a second) used by
// dev.obnofen.core.designsystem.HandheldLoadingIndicator.
package io.github.alexzhirkevich.cupertino

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.cupertino.theme.CupertinoTheme
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

private const val Ticks = 8

@Composable
fun CupertinoActivityIndicator(
    modifier: Modifier = Modifier,
    size: Dp = 20.dp,
    color: Color = CupertinoTheme.colorScheme.secondaryLabel,
) {
    val step by rememberInfiniteTransition(label = "cupertino indicator").animateFloat(
        initialValue = 0f,
        targetValue = Ticks.toFloat(),
        animationSpec = infiniteRepeatable(tween(durationMillis = 1000, easing = LinearEasing)),
        label = "cupertino indicator step",
    )
    Canvas(modifier.size(size)) {
        val head = floor(step).toInt() % Ticks
        val outer = this.size.minDimension / 2f
        val inner = outer * 0.5f
        val stroke = outer * 0.22f
        repeat(Ticks) { index ->
            val angle = Math.toRadians(index * 360.0 / Ticks - 90.0)
            val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
            // The head tick is opaque; the ones behind it fade, so the bright tick seems to run round.
            val age = (head - index + Ticks) % Ticks
            val alpha = 1f - age * (0.75f / Ticks)
            drawLine(
                color = color.copy(alpha = color.alpha * alpha),
                start = center + direction * inner,
                end = center + direction * outer,
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
