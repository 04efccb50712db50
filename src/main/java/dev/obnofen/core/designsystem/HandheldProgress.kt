/*
 * Shows a loading spinner: the Cupertino activity indicator normally, or twelve static ticks drawn
 * on a Canvas when LocalReduceMotion is set. Both paths apply progressSemantics, so accessibility
 * services report an indeterminate progress.
 */
package dev.obnofen.core.designsystem

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.progressSemantics
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import io.github.alexzhirkevich.cupertino.CupertinoActivityIndicator
import kotlin.math.cos
import kotlin.math.sin

private val ProgressRailHeight = 3.dp

@Composable
fun HandheldLoadingIndicator(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.onBackground,
    size: Dp = 32.dp
) {
    // Read from a composition local, so the choice follows whatever the surrounding tree provides.
    val reduceMotion = LocalReduceMotion.current
    if (!reduceMotion) {
        CupertinoActivityIndicator(
            modifier = modifier.progressSemantics(),
            size = size,
            color = color
        )
        // Returning here keeps the Canvas fallback from also drawing under the indicator.
        return
    }
    // Reduced motion: draw the spinner ticks ourselves, without animation.
    val rotation = if (reduceMotion) {
        0f
    } else {
        val transition = rememberInfiniteTransition(label = "handheld loading")
        val animatedRotation by transition.animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 900, easing = LinearEasing),
                repeatMode = RepeatMode.Restart
            ),
            label = "loading rotation"
        )
        animatedRotation
    }
    Canvas(
        modifier = modifier
            .size(size)
            .progressSemantics()
    ) {
        val center = this.center
        // Radii and stroke scale with the drawn square: at 32dp the outer radius is 16dp, the
        // inner about 9.3dp and the stroke 2.4dp, so the ticks fill the outer 42% of the radius.
        val outerRadius = this.size.minDimension / 2f
        val innerRadius = outerRadius * 0.58f
        val tickStroke = outerRadius * 0.15f
        repeat(12) { index ->
            val angle = Math.toRadians((index * 30f + rotation - 90f).toDouble())
            val direction = Offset(cos(angle).toFloat(), sin(angle).toFloat())
            val alpha = if (reduceMotion) 0.62f else 0.16f + ((index + 1) * 0.84f / 12f)
            // Tick opacity is scaled by the caller color's own alpha, so a half-transparent color
            // gives ticks at 0.31 here.
            drawLine(
                color = color.copy(alpha = color.alpha * alpha),
                start = center + direction * innerRadius,
                end = center + direction * outerRadius,
                strokeWidth = tickStroke,
                cap = StrokeCap.Round
            )
        }
    }
}
