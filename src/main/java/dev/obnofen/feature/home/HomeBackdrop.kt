/*
 * Paints the full-screen home backdrop as a flat theme background. Unless high contrast is
 * requested, it also draws two soft radial glows and faint slanted lines on a Canvas, then an
 * optional game image covered by a translucent scrim. Whether the theme counts as dark is worked
 * out once from the background's luminance. That decides both the glow colors and the scrim's
 * middle opacity. Later Box children paint over earlier ones, so the scrim covers the image, which
 * covers the canvas.
 */
package dev.obnofen.feature.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import dev.obnofen.core.designsystem.AsyncGameImage

@Composable
fun HomeBackdrop(
    image: String,
    highContrast: Boolean,
) {
    val colors = MaterialTheme.colorScheme
    // Luminance runs from 0 for black to 1 for white, so a background at 0.3 counts as dark and
    // one at 0.5 as light.
    val isDark = colors.background.luminance() < 0.4f
    Box(
        Modifier
            .fillMaxSize()
            .background(colors.background),
        contentAlignment = Alignment.TopStart,
    ) {
        // High contrast keeps only the flat background, with no glows, lines, image or scrim.
        if (!highContrast) {
            Canvas(Modifier.fillMaxSize()) {
                drawRect(
                    Brush.radialGradient(
                        listOf(
                            if (isDark) Color(0xFF123C40) else Color(0xFFD5EEEA),
                            Color.Transparent,
                        ),
                        center = Offset(size.width * 0.12f, size.height * 0.15f),
                        radius = size.width * 0.8f,
                    ),
                )
                drawRect(
                    Brush.radialGradient(
                        listOf(
                            if (isDark) Color(0xFF292842) else Color(0xFFE5DFF2),
                            Color.Transparent,
                        ),
                        center = Offset(size.width * 0.9f, size.height * 0.9f),
                        radius = size.width * 0.65f,
                    ),
                )
                repeat(5) { index ->
                    val x = size.width * (0.58f + index * 0.075f)
                    drawLine(
                        colors.onBackground.copy(alpha = 0.025f),
                        Offset(x, 0f),
                        Offset(x - size.height * 0.4f, size.height),
                        1.dp.toPx(),
                    )
                }
            }
            if (image.isNotBlank()) {
                AsyncGameImage(
                    image,
                    null,
                    Modifier
                        .fillMaxSize()
                        .testTag("home-background-image"),
                ) {}
                // The scrim is most opaque at the bottom (0.9) and least in the middle, where dark
                // themes let more image through (0.38 against 0.64).
                Box(
                    Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(
                        colors.background.copy(alpha = 0.84f),
                        colors.background.copy(alpha = if (isDark) 0.38f else 0.64f),
                        colors.background.copy(alpha = 0.9f),
                    )))
                )
            }
        }
    }
}
