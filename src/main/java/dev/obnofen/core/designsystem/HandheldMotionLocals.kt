/*
 * Supplies motion settings to composables through static composition locals; handheldMotion
 * returns a neutral set when reduced motion is requested, and otherwise the same values the local
 * falls back to.
 */
package dev.obnofen.core.designsystem

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

internal val LocalHandheldMotion: ProvidableCompositionLocal<HandheldMotion> = staticCompositionLocalOf {
    HandheldMotion(
        focusDurationMillis = 150,
        pageDurationMillis = 210,
        overlayDurationMillis = 240,
        focusedScale = 1.045f,
        pressedScale = 0.96f,
    )
}

/**
 * Reads false when no provider is set above.
 */
val LocalReduceMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

/** Whether outlines may animate (pressed sweeps); ObnoFenTheme turns it off in high contrast. */
internal val LocalTechMotion: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { true }

/**
 * Reduced motion gives durations of 0 ms and scales of 1f, so the size stays unchanged.
 */
internal fun handheldMotion(reduceMotion: Boolean): HandheldMotion = if (reduceMotion) {
    HandheldMotion(
        focusDurationMillis = 0,
        pageDurationMillis = 0,
        overlayDurationMillis = 0,
        focusedScale = 1f,
        pressedScale = 1f,
    )
} else {
    HandheldMotion(
        focusDurationMillis = 150,
        pageDurationMillis = 210,
        overlayDurationMillis = 240,
        focusedScale = 1.045f,
        pressedScale = 0.96f,
    )
}
