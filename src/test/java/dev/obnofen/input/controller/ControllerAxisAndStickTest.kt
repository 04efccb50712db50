package dev.obnofen.input.controller

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/**
 * Checks the two pure axis helpers. ControllerAxisNormalization.centered zeroes readings inside a
 * flat zone, rescales the rest, clamps the result and treats broken values as centred.
 * StickDirectionTracker turns stick positions into single focus steps, using separate engage and
 * release thresholds.
 */
class ControllerAxisAndStickTest {
    @Test
    fun axisNormalisationCutsTheFlatZoneAndRescalesTheRest() {
        assertEquals(0f, ControllerAxisNormalization.centered(0.1f, 0.1f), 0f)
        assertEquals(0f, ControllerAxisNormalization.centered(-0.05f, 0.1f), 0f)
        // (0.55 − 0.1) / (1 − 0.1) = 0.5: the flat width is taken off and the remaining 0.9 of
        // travel is stretched back to a full range.
        assertEquals(0.5f, ControllerAxisNormalization.centered(0.55f, 0.1f), 1e-6f)
        // -1 stays -1, so the rescale keeps the sign and the full travel on the negative side.
        assertEquals(-1f, ControllerAxisNormalization.centered(-1f, 0.1f), 1e-6f)
        assertEquals(0.3f, ControllerAxisNormalization.centered(0.3f, 0f), 1e-6f)
    }

    @Test
    fun axisNormalisationClampsOutOfRangeAndReadsBrokenValuesAsCentered() {
        // 1.7 comes out as 1, not as (1.7 − 0.2) / 0.8 = 1.875.
        assertEquals(1f, ControllerAxisNormalization.centered(1.7f, 0.2f), 1e-6f)
        assertEquals(0f, ControllerAxisNormalization.centered(Float.NaN, 0.1f), 0f)
        assertEquals(0f, ControllerAxisNormalization.centered(Float.POSITIVE_INFINITY, 0.1f), 0f)
        // A negative or unknown flat counts by its size or as none.
        assertEquals(0f, ControllerAxisNormalization.centered(0.1f, -0.2f), 0f)
        assertEquals(0.4f, ControllerAxisNormalization.centered(0.4f, Float.NaN), 1e-6f)
    }

    @Test
    fun stickReportsOneStepPerPushAndAgainOnlyAfterRelease() {
        val tracker = StickDirectionTracker()

        assertNull(tracker.update(0.3f, 0f))
        // At (0.9, 0.1) x dominates and passes the engage threshold, so this gives RIGHT. The
        // earlier 0.3 did not.
        assertEquals(FocusDirection.RIGHT, tracker.update(0.9f, 0.1f))
        assertNull(tracker.update(1f, 0f))
        // Between the release and engage thresholds the push is still held.
        assertNull(tracker.update(0.4f, 0f))
        assertNull(tracker.update(0.9f, 0f))
        // 0.1 falls below the release threshold, so the next firm push (0.8) counts as a new step.
        assertNull(tracker.update(0.1f, 0f))
        assertEquals(FocusDirection.RIGHT, tracker.update(0.8f, 0f))
    }

    @Test
    fun stickSwitchesDirectionWithoutPassingCentreAndPrefersTheDominantAxis() {
        val tracker = StickDirectionTracker()

        assertEquals(FocusDirection.UP, tracker.update(0.2f, -0.9f))
        // (-0.95, -0.3) switches straight from UP to LEFT because x now dominates, with no centred
        // reading in between.
        assertEquals(FocusDirection.LEFT, tracker.update(-0.95f, -0.3f))
        assertEquals(FocusDirection.DOWN, tracker.update(0.1f, 0.7f))
        // A diagonal tie resolves to the horizontal direction.
        val fresh = StickDirectionTracker()
        assertEquals(FocusDirection.RIGHT, fresh.update(0.7f, 0.7f))
    }
}
