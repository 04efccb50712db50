/*
 * Holds two fixed, fully opaque colour constants in a singleton for shared use.
 */
package dev.obnofen.core.designsystem

import androidx.compose.ui.graphics.Color

object SwitchColorTokens {
    val neonBlue = Color(0xFF00C3E3)

    val neonRed = Color(0xFFFF3C28)
}
