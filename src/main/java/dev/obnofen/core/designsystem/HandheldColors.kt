/*
 * Defines three colour themes, dark, light and high contrast, as values built up front. Each theme
 * has a Material 3 ColorScheme, a HandheldSemanticColors set for status colours and focus, and a
 * HandheldDialogPalette. The last two reach composables through the two composition locals. The
 * dark and high-contrast themes use neonBlue as primary and neonRed as secondary. The light theme
 * swaps the pair, and each theme's focus ring and dialog selection follow its own choice.
 */
package dev.obnofen.core.designsystem

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * Because these are static locals, providing a new value recomposes the whole subtree under the
 * provider rather than only its readers. Content read outside any provider falls back to the dark
 * sets.
 */
val LocalHandheldSemanticColors = staticCompositionLocalOf { DarkSemanticColors }
val LocalHandheldDialogPalette = staticCompositionLocalOf { DarkDialogPalette }

/**
 * Material roles not passed here keep darkColorScheme's defaults.
 */
val DarkHandheldColorScheme: ColorScheme = darkColorScheme(
    primary = SwitchColorTokens.neonBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF003844),
    onPrimaryContainer = Color(0xFFD0FAFF),
    secondary = SwitchColorTokens.neonRed,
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

/**
 * Red primary here matches LightSemanticColors.focusRing and LightDialogPalette.selection.
 */
val LightHandheldColorScheme: ColorScheme = lightColorScheme(
    primary = SwitchColorTokens.neonRed,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFFDAD6),
    onPrimaryContainer = Color(0xFF410002),
    secondary = SwitchColorTokens.neonBlue,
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
 * This scheme is built on darkColorScheme, so roles it leaves out take the dark defaults. Text
 * roles are pure white or black, and the outline is white on a black background.
 */
val HighContrastHandheldColorScheme: ColorScheme = darkColorScheme(
    primary = SwitchColorTokens.neonBlue,
    onPrimary = Color.White,
    primaryContainer = Color(0xFF003B47),
    onPrimaryContainer = Color.White,
    secondary = SwitchColorTokens.neonRed,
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
 * focusScrim holds its alpha in the top byte, so 0xB3 is about 70% opacity. The light set uses
 * 0x66 (40%) and high contrast uses 0xE6 (90%).
 */
val DarkSemanticColors = HandheldSemanticColors(
    statusHealthy = Color(0xFF75E0B1),
    statusWarning = Color(0xFFFFCF70),
    statusInfo = Color(0xFF9AA8B4),
    focusRing = SwitchColorTokens.neonBlue,
    focusRingWidth = HandheldFocusTokens.RingWidth,
    focusScrim = Color(0xB3000508),
)

val LightSemanticColors = HandheldSemanticColors(
    statusHealthy = Color(0xFF006C4F),
    statusWarning = Color(0xFF7A5600),
    statusInfo = Color(0xFF53616C),
    focusRing = SwitchColorTokens.neonRed,
    focusRingWidth = HandheldFocusTokens.RingWidth,
    focusScrim = Color(0x66000508),
)

/**
 * Only this set uses ThickRingWidth, and its ring is white rather than a neon token.
 */
val HighContrastSemanticColors = HandheldSemanticColors(
    statusHealthy = Color(0xFF98FFD2),
    statusWarning = Color(0xFFFFDA79),
    statusInfo = Color.White,
    focusRing = Color.White,
    focusRingWidth = HandheldFocusTokens.ThickRingWidth,
    focusScrim = Color(0xE6000000),
)

/**
 * Each dialog palette's selection is the neon token that the matching color scheme uses as primary.
 * The footer is transparent in all three palettes.
 */
val LightDialogPalette = HandheldDialogPalette(
    panel = Color(0xFFF2F2F3),
    footer = Color.Transparent,
    row = Color(0xFFF8F8F9),
    focusedRow = Color.White,
    primaryText = Color(0xFF25262A),
    secondaryText = Color(0xFF66676C),
    divider = Color(0xFFB8B9BC),
    selection = SwitchColorTokens.neonRed,
    error = Color(0xFFB7272D),
)

/**
 * focusedRow and error repeat the dark scheme's surfaceVariant and error values.
 */
val DarkDialogPalette = HandheldDialogPalette(
    panel = Color(0xFF363636),
    footer = Color.Transparent,
    row = Color(0xFF3B3B3B),
    focusedRow = Color(0xFF454545),
    primaryText = Color(0xFFF4F4F4),
    secondaryText = Color(0xFFC8C8CA),
    divider = Color(0xFF5F6064),
    selection = SwitchColorTokens.neonBlue,
    error = Color(0xFFFFB4AB),
)

/**
 * panel and focusedRow reuse the high-contrast scheme's surface and surfaceVariant. Both text
 * colours and the divider are white, so rows are told apart only by row fill and selection.
 */
val HighContrastDialogPalette = HandheldDialogPalette(
    panel = Color(0xFF090D11),
    footer = Color.Transparent,
    row = Color(0xFF101820),
    focusedRow = Color(0xFF16212B),
    primaryText = Color.White,
    secondaryText = Color.White,
    divider = Color.White,
    selection = SwitchColorTokens.neonBlue,
    error = Color(0xFFFFC1BA),
)
