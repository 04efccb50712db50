/*
 * Supplies the store screens' colours and tile spacing. Dark or light mode is chosen by the theme
 * background's luminance, and each colour getter returns one fixed value per mode. Accent and
 * focus follow the theme's primary colour. The getters are composable because they read
 * MaterialTheme, so they can only be read during composition.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.unit.dp

internal object SwitchStoreColors {
    val isDark: Boolean
        /**
         * A white background has luminance 1.0 and gives light mode, while a near-black background
         * is far below 0.5 and gives dark mode.
         */
        @Composable get() = MaterialTheme.colorScheme.background.luminance() < 0.5f

    val accent: Color
        @Composable get() = MaterialTheme.colorScheme.primary

    val contentBackground: Color
        @Composable get() = if (isDark) Color(0xFF242424) else Color(0xFFFAFAFA)

    val railBackground: Color
        @Composable get() = if (isDark) Color(0xFF1E1E1E) else Color(0xFFF0F0F0)

    val bottomBarBackground: Color
        @Composable get() = if (isDark) Color(0xFF1A1A1A) else Color(0xFFF5F5F5)

    val cardBackground: Color
        @Composable get() = if (isDark) Color(0xFF323232) else Color.White

    val cardBackgroundElevated: Color
        @Composable get() = if (isDark) Color(0xFF3A3A3A) else Color(0xFFF8F9FA)

    val divider: Color
        @Composable get() = if (isDark) Color(0xFF3E3E3E) else Color(0xFFD8D8D8)

    val primaryText: Color
        @Composable get() = if (isDark) Color(0xFFF5F5F5) else Color(0xFF2D2D2D)

    val secondaryText: Color
        @Composable get() = if (isDark) Color(0xFFA6A6A6) else Color(0xFF737373)

    val focus: Color
        /**
         * This gives the same value as accent, since both read colorScheme.primary.
         */
        @Composable get() = MaterialTheme.colorScheme.primary
}

/** Spacing of the store tiles. */
internal object SwitchStoreDimens {
    /**
     * These are plain dp constants rather than composable getters, so they can be read outside
     * composition.
     */
    val tileInfoHPadding = 10.dp
    val tileInfoVPadding = 6.dp
}
