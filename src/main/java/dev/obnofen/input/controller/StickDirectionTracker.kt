package dev.obnofen.input.controller

import kotlin.math.abs

/**
 * Turns centered stick positions into single focus steps: a direction is reported once when the
 * stick is pushed past [engageThreshold], and again only after the stick has come back below
 * [releaseThreshold] or has been pushed into another direction.
 */
class StickDirectionTracker(
    private val engageThreshold: Float = 0.6f,
    private val releaseThreshold: Float = 0.35f,
) {
    private var held: FocusDirection? = null

    fun update(x: Float, y: Float): FocusDirection? {
        val current = held
        val next = dominantDirection(x, y, engageThreshold)
        if (current != null && next == null) {
            if (magnitudeFor(current, x, y) < releaseThreshold) held = null
            return null
        }
        if (next == null || next == current) return null
        held = next
        return next
    }

    private fun dominantDirection(x: Float, y: Float, threshold: Float): FocusDirection? {
        val absX = abs(x)
        val absY = abs(y)
        return when {
            absX < threshold && absY < threshold -> null
            absX >= absY -> if (x > 0) FocusDirection.RIGHT else FocusDirection.LEFT
            y > 0 -> FocusDirection.DOWN
            else -> FocusDirection.UP
        }
    }

    private fun magnitudeFor(direction: FocusDirection, x: Float, y: Float): Float =
        when (direction) {
            FocusDirection.LEFT -> -x
            FocusDirection.RIGHT -> x
            FocusDirection.UP -> -y
            FocusDirection.DOWN -> y
        }
}
