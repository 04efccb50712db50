package dev.obnofen.input.controller

import kotlin.math.abs
import kotlin.math.sign

object ControllerAxisNormalization {
    /**
     * Maps a raw axis value to [-1, 1] with the device's flat (neutral) zone cut out: values inside
     * the flat read 0, and the rest is rescaled so the edge of the flat is 0 and full travel is 1.
     * NaN or infinite input reads as centered.
     */
    fun centered(raw: Float, flat: Float): Float {
        if (raw.isNaN() || raw.isInfinite()) return 0f
        val value = raw.coerceIn(-1f, 1f)
        val deadZone = if (flat.isNaN()) 0f else abs(flat).coerceAtMost(0.99f)
        val magnitude = abs(value)
        if (magnitude <= deadZone) return 0f
        return sign(value) * (magnitude - deadZone) / (1f - deadZone)
    }
}
