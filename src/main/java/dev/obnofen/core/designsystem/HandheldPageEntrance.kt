package dev.obnofen.core.designsystem

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * Shows [content] with a short fade and slide-in each time [key] changes (a new page or
 * destination); with reduced motion the page appears at once.
 */
@Composable
fun HandheldPageEntrance(key: Any?, content: @Composable () -> Unit) {
    val duration = LocalHandheldMotion.current.pageDurationMillis
    key(key) {
        val progress = remember { Animatable(if (duration > 0) 0f else 1f) }
        LaunchedEffect(Unit) { progress.animateTo(1f, tween(duration)) }
        Box(
            Modifier.graphicsLayer {
                alpha = progress.value
                translationX = (1f - progress.value) * 24.dp.toPx()
            },
            propagateMinConstraints = true,
        ) { content() }
    }
}

/** Fades and scales a panel (a dialog, an overlay) in when it first appears. */
fun Modifier.handheldPanelEntrance(): Modifier = composed {
    val duration = LocalHandheldMotion.current.overlayDurationMillis
    val progress = remember { Animatable(if (duration > 0) 0f else 1f) }
    LaunchedEffect(Unit) { progress.animateTo(1f, tween(duration)) }
    graphicsLayer {
        alpha = progress.value
        val scale = 0.96f + 0.04f * progress.value
        scaleX = scale
        scaleY = scale
    }
}
