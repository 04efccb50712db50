package dev.obnofen.core.designsystem

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Static locals: reading one with no provider above yields the dark sets, and changing the
 * provided value recomposes everything under the provider, not just the readers.
 */
val LocalHandheldSemanticColors = staticCompositionLocalOf { DarkSemanticColors }
val LocalHandheldDialogPalette = staticCompositionLocalOf { DarkDialogPalette }

/**
 * Dark uses NeonBlue as primary and NeonRed as secondary. The light scheme swaps them, and the
 * semantic and dialog sets follow the same swap.
 */
val DarkHandheldColorScheme: ColorScheme = darkColorScheme(
    primary = SwitchColorTokens.NeonBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF003844),
    onPrimaryContainer = Color(0xFFD0FAFF),
    secondary = SwitchColorTokens.NeonRed,
    onSecondary = Color.White,
    tertiary = Color(0xFFFFCF70),
    onTertiary = Color(0xFF352A00),
    tertiaryContainer = Color(0xFF514000),
    onTertiaryContainer = Color(0xFFFFE088),
    background = Color(0xFF2D2D2D),
    onBackground = Color(0xFFF4F4F4),
    surface = Color(0xFF353535),
    onSurface = Color(0xFFF4F4F4),
    surfaceVariant = Color(0xFF454545),
    onSurfaceVariant = Color(0xFFB9B9B9),
    error = Color(0xFFFFB4AB),
    onError = Color(0xFF690005),
    errorContainer = Color(0xFF5C1719),
    onErrorContainer = Color(0xFFFFDAD6),
    outline = Color(0xFF707070),
    scrim = Color.Black,
)

val LightHandheldColorScheme: ColorScheme = lightColorScheme(
    primary = SwitchColorTokens.NeonRed,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDAD6),
    onPrimaryContainer = Color(0xFF410002),
    secondary = SwitchColorTokens.NeonBlue,
    onSecondary = Color.White,
    tertiary = Color(0xFF755B00),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFFFDF88),
    onTertiaryContainer = Color(0xFF241A00),
    background = Color(0xFFF7F7F7),
    onBackground = Color(0xFF303034),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF303034),
    surfaceVariant = Color(0xFFE9E9EB),
    onSurfaceVariant = Color(0xFF626267),
    error = Color(0xFFBA1A1A),
    onError = Color.White,
    errorContainer = Color(0xFFFFDAD6),
    onErrorContainer = Color(0xFF410002),
    outline = Color(0xFF9B9B9F),
    scrim = Color.Black,
)

/**
 * Built on the dark baseline, so any role not listed here takes the library's dark defaults rather
 * than a high-contrast value.
 */
val HighContrastHandheldColorScheme: ColorScheme = darkColorScheme(
    primary = SwitchColorTokens.NeonBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF003B47),
    onPrimaryContainer = Color.White,
    secondary = SwitchColorTokens.NeonRed,
    onSecondary = Color.White,
    tertiary = Color(0xFFFFE27D),
    onTertiary = Color.Black,
    tertiaryContainer = Color(0xFF5B4700),
    onTertiaryContainer = Color.White,
    background = Color.Black,
    onBackground = Color.White,
    surface = Color(0xFF090D11),
    onSurface = Color.White,
    surfaceVariant = Color(0xFF16212B),
    onSurfaceVariant = Color.White,
    error = Color(0xFFFFC1BA),
    onError = Color.Black,
    errorContainer = Color(0xFF790008),
    onErrorContainer = Color.White,
    outline = Color.White,
    scrim = Color.Black,
)

/**
 * The focus scrim alpha is 0xB3, about 70% (179 of 255). Light uses 0x66, about 40%, and high
 * contrast uses 0xE6, about 90%.
 */
val DarkSemanticColors = HandheldSemanticColors(
    statusHealthy = Color(0xFF75E0B1),
    statusWarning = Color(0xFFFFCF70),
    statusInfo = Color(0xFF9AA8B4),
    selectionAccent = SwitchColorTokens.NeonBlue,
    focusRingWidth = HandheldFocusTokens.RingWidth,
    focusScrim = Color(0xB3000508),
)

val LightSemanticColors = HandheldSemanticColors(
    statusHealthy = Color(0xFF006C4F),
    statusWarning = Color(0xFF7A5600),
    statusInfo = Color(0xFF53616C),
    selectionAccent = SwitchColorTokens.NeonRed,
    focusRingWidth = HandheldFocusTokens.RingWidth,
    focusScrim = Color(0x66000508),
)

/**
 * The selection accent is plain white instead of a neon hue, and the focus ring takes the thick
 * width.
 */
val HighContrastSemanticColors = HandheldSemanticColors(
    statusHealthy = Color(0xFF98FFD2),
    statusWarning = Color(0xFFFFDA79),
    statusInfo = Color.White,
    selectionAccent = Color.White,
    focusRingWidth = HandheldFocusTokens.ThickRingWidth,
    focusScrim = Color(0xE6000000),
)

/**
 * Each dialog palette's scrim is the neon token that the matching color scheme uses as primary.
 * actionGlyphBadge is transparent in all three palettes.
 */
val LightDialogPalette = HandheldDialogPalette(
    actionGlyph = Color(0xFFF2F2F3),
    actionGlyphBadge = Color.Transparent,
    actionFooterBackground = Color(0xFFF8F8F9),
    actionGlyphTint = Color.White,
    actionGlyphText = Color(0xFF25262A),
    actionLabelText = Color(0xFF66676C),
    actionFocusAccent = Color(0xFFB8B9BC),
    scrim = SwitchColorTokens.NeonRed,
    container = Color(0xFFB7272D),
)

val DarkDialogPalette = HandheldDialogPalette(
    actionGlyph = Color(0xFF363636),
    actionGlyphBadge = Color.Transparent,
    actionFooterBackground = Color(0xFF3B3B3B),
    actionGlyphTint = Color(0xFF454545),
    actionGlyphText = Color(0xFFF4F4F4),
    actionLabelText = Color(0xFFC8C8CA),
    actionFocusAccent = Color(0xFF5F6064),
    scrim = SwitchColorTokens.NeonBlue,
    container = Color(0xFFFFB4AB),
)

val HighContrastDialogPalette = HandheldDialogPalette(
    actionGlyph = Color(0xFF090D11),
    actionGlyphBadge = Color.Transparent,
    actionFooterBackground = Color(0xFF101820),
    actionGlyphTint = Color(0xFF16212B),
    actionGlyphText = Color.White,
    actionLabelText = Color.White,
    actionFocusAccent = Color.White,
    scrim = SwitchColorTokens.NeonBlue,
    container = Color(0xFFFFC1BA),
)
