// Stand-in for the compose-cupertino library (io.github.alexzhirkevich:cupertino), which no reachable registry serves:
// the theme entry point and the two colour-scheme builders that dev.obnofen.core.designsystem.ObnoFenTheme calls.
package io.github.alexzhirkevich.cupertino.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The Cupertino colour roles the app sets: accent, label colours and the two background levels. */
@Immutable
class ColorScheme(
    val isDark: Boolean,
    val accent: Color,
    val label: Color,
    val secondaryLabel: Color,
    val systemBackground: Color,
    val secondarySystemBackground: Color,
)

fun lightColorScheme(
    primary: Color = Color(0xFF007AFF),
    labelColor: Color = Color.Black,
    secondaryLabelColor: Color = Color(0x993C3C43),
    background: Color = Color.White,
    secondaryBackground: Color = Color(0xFFF2F2F7),
): ColorScheme = ColorScheme(false, primary, labelColor, secondaryLabelColor, background, secondaryBackground)

fun darkColorScheme(
    primary: Color = Color(0xFF0A84FF),
    labelColor: Color = Color.White,
    secondaryLabelColor: Color = Color(0x99EBEBF5),
    background: Color = Color.Black,
    secondaryBackground: Color = Color(0xFF1C1C1E),
): ColorScheme = ColorScheme(true, primary, labelColor, secondaryLabelColor, background, secondaryBackground)

internal val LocalCupertinoColorScheme = staticCompositionLocalOf { lightColorScheme() }

/** Provides [colors] to the Cupertino widgets inside [content]. */
@Composable
fun CupertinoTheme(
    colors: ColorScheme = CupertinoTheme.colorScheme,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalCupertinoColorScheme provides colors, content = content)
}

object CupertinoTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = LocalCupertinoColorScheme.current
}
