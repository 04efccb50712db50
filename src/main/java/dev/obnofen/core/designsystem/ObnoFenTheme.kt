/*
 * Turns the stored appearance, motion and confirm-button preferences into a themed composition
 * scope. ObnoFenTheme first decides dark mode, then picks one matching set of Material colours,
 * semantic colours and dialog palette, with high contrast winning over dark. It publishes these
 * and the motion flags through composition locals. It then layers Material and Cupertino themes
 * built from the same colour scheme and fills the screen with the background colour before drawing
 * content. handheldEastButtonConfirms reads back the confirm-button flag the theme provides.
 */
package dev.obnofen.core.designsystem

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier

import dev.obnofen.core.domain.AppearancePreference
import dev.obnofen.core.domain.ConfirmButtonPreference

import io.github.alexzhirkevich.cupertino.theme.CupertinoTheme
import io.github.alexzhirkevich.cupertino.theme.darkColorScheme
import io.github.alexzhirkevich.cupertino.theme.lightColorScheme

/**
 * Defaults to false, so outside ObnoFenTheme the south button confirms.
 */
val LocalHandheldEastButtonConfirms = staticCompositionLocalOf { false }

/**
 * Returns true only where an enclosing provider set it, as ObnoFenTheme does for EAST.
 */
@Composable
fun handheldEastButtonConfirms(): Boolean = LocalHandheldEastButtonConfirms.current

@Composable
fun ObnoFenTheme(
    appearance: AppearancePreference = AppearancePreference.SYSTEM,
    reduceMotion: Boolean = false,
    confirmButton: ConfirmButtonPreference = ConfirmButtonPreference.SOUTH,
    content: @Composable () -> Unit,
) {
    // HIGH_CONTRAST counts as dark, so the Cupertino theme below gets its dark scheme. SYSTEM
    // follows the device setting at composition time, and any other value means light.
    val darkTheme = when (appearance) {
        AppearancePreference.DARK, AppearancePreference.HIGH_CONTRAST -> true
        AppearancePreference.SYSTEM -> isSystemInDarkTheme()
        else -> false
    }
    // HIGH_CONTRAST is checked before darkTheme because it also makes darkTheme true. Swapping the
    // order would select the ordinary dark set. The two whens below rely on the same order.
    val colors = when {
        appearance == AppearancePreference.HIGH_CONTRAST -> HighContrastHandheldColorScheme
        darkTheme -> DarkHandheldColorScheme
        else -> LightHandheldColorScheme
    }
    val semanticColors = when {
        appearance == AppearancePreference.HIGH_CONTRAST -> HighContrastSemanticColors
        darkTheme -> DarkSemanticColors
        else -> LightSemanticColors
    }
    val dialogPalette = when {
        appearance == AppearancePreference.HIGH_CONTRAST -> HighContrastDialogPalette
        darkTheme -> DarkDialogPalette
        else -> LightDialogPalette
    }
    // LocalTechMotion is false only for HIGH_CONTRAST. reduceMotion is provided both as is and
    // turned into motion specs by handheldMotion.
    CompositionLocalProvider(
        LocalHandheldSemanticColors provides semanticColors,
        LocalHandheldDialogPalette provides dialogPalette,
        LocalHandheldMotion provides handheldMotion(reduceMotion),
        LocalReduceMotion provides reduceMotion,
        LocalTechMotion provides (appearance != AppearancePreference.HIGH_CONTRAST),
        LocalHandheldEastButtonConfirms provides (confirmButton == ConfirmButtonPreference.EAST),
    ) {
        MaterialTheme(
            colorScheme = colors,
            shapes = HandheldShapes,
            typography = HandheldTypography,
        ) {
            // Cupertino colours come from the chosen Material scheme so both component families
            // match. Only the light or dark factory differs.
            CupertinoTheme(
                colors = if (darkTheme) {
                    darkColorScheme(
                        primary = colors.primary,
                        labelColor = colors.onBackground,
                        secondaryLabelColor = colors.onSurfaceVariant,
                        background = colors.background,
                        secondaryBackground = colors.surface,
                    )
                } else {
                    lightColorScheme(
                        primary = colors.primary,
                        labelColor = colors.onBackground,
                        secondaryLabelColor = colors.onSurfaceVariant,
                        background = colors.background,
                        secondaryBackground = colors.surface,
                    )
                },
            ) {
                // Provided innermost so that content sees these values rather than any set by the
                // enclosing themes.
                CompositionLocalProvider(
                    LocalIndication provides ripple(),
                    LocalContentColor provides colors.onBackground,
                ) {
                    Box(Modifier.fillMaxSize().background(colors.background)) { content() }
                }
            }
        }
    }
}
