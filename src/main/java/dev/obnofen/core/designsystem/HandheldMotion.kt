/*
 * Holds animation durations in milliseconds and scale factors for focus and press feedback.
 */
package dev.obnofen.core.designsystem

internal data class HandheldMotion(
    val focusDurationMillis: Int,
    val pageDurationMillis: Int,
    val overlayDurationMillis: Int,
    val focusedScale: Float,
    val pressedScale: Float,
)
