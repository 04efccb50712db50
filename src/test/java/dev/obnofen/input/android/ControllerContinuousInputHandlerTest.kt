/*
 * Drives ControllerContinuousInputHandler with axis readings and a hand-run scheduler to check its
 * repeat timing and thresholds. Each trigger is recorded with its direction and whether it was a
 * repeat. Posted runnables wait in ManualScheduler until runNext runs the oldest one and returns
 * the delay it was posted with. The tests cover the first press, the shrinking repeat delays,
 * release hysteresis, the hat winning over the stick, and which device owns the held direction.
 */
package dev.obnofen.input.android

import dev.obnofen.input.controller.FocusDirection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ControllerContinuousInputHandlerTest {
    /**
     * Nothing runs until runNext is called. removeCallbacks drops entries by identity, so a test
     * can watch a cancelled repeat disappear from pending.
     */
    private class ManualScheduler : ContinuousTickerScheduler {
        val pending = mutableListOf<Pair<Runnable, Long>>()

        override fun postDelayed(runnable: Runnable, delayMs: Long) {
            pending += runnable to delayMs
        }

        override fun removeCallbacks(runnable: Runnable) {
            pending.removeAll { it.first === runnable }
        }

        fun runNext(): Long {
            // removeAt(0) throws on an empty queue, so a test that asks for more ticks than were
            // scheduled fails here.
            val (runnable, delay) = pending.removeAt(0)
            runnable.run()
            return delay
        }
    }

    private val scheduler = ManualScheduler()
    private val triggers = mutableListOf<Pair<FocusDirection, Boolean>>()
    private val handler = ControllerContinuousInputHandler({ direction, repeat -> triggers += direction to repeat }, scheduler = scheduler)

    @Test
    fun heldDirectionFiresAtOnceThenRepeatsFasterAndFaster() {
        assertTrue(handler.updateAxes(0.9f, 0f))
        assertEquals(listOf(FocusDirection.RIGHT to false), triggers)

        // Eleven runs succeed and give twelve triggers in all, so each run fired one repeat and
        // posted the next.
        val delays = (1..11).map { scheduler.runNext() }

        // The first wait is 480 ms. After that come 220 twice, 175 three times, 140 four times,
        // then 110: each delay is shorter and is held one tick longer than the one before.
        assertEquals(480L, delays.first())
        assertEquals(listOf(220L, 220L, 175L, 175L, 175L, 140L, 140L, 140L, 140L, 110L), delays.drop(1))
        assertEquals(12, triggers.size)
        assertTrue(triggers.drop(1).all { it == (FocusDirection.RIGHT to true) })
    }

    @Test
    fun releaseNeedsTheLowerThresholdAndCancelsRepeats() {
        handler.updateAxes(0.9f, 0f)
        // 0.4 is below the engage threshold but above the release threshold: still held.
        assertTrue(handler.updateAxes(0.4f, 0f))
        assertEquals(1, scheduler.pending.size)

        // 0.2 is below the release threshold, so the call returns false, the pending repeat is
        // removed and no direction is held.
        assertFalse(handler.updateAxes(0.2f, 0f))
        assertEquals(emptyList<Pair<Runnable, Long>>(), scheduler.pending)
        assertEquals(null, handler.heldDirection)
    }

    @Test
    fun snapBackAfterReleaseIsIgnoredUnlessPushedFirmly() {
        handler.updateAxes(0.9f, 0f)
        handler.updateAxes(0f, 0f)

        // Right after a release, -0.7 gives no LEFT trigger, while -0.9 does. The trigger list
        // ends up with just the two first presses.
        assertFalse(handler.updateAxes(-0.7f, 0f))
        assertTrue(handler.updateAxes(-0.9f, 0f))
        assertEquals(listOf(FocusDirection.RIGHT to false, FocusDirection.LEFT to false), triggers)
    }

    @Test
    fun hatWinsOverTheStickAndBrokenAxesReadAsCentered() {
        assertTrue(handler.updateNavigationAxes(stickX = 1f, stickY = 0f, hatX = -0.5f, hatY = 0f))
        assertEquals(FocusDirection.LEFT, handler.heldDirection)

        handler.reset()
        // NaN and infinite stick values count as centred, and a hat reading of 0.2 does not
        // engage, so nothing is held.
        assertFalse(handler.updateNavigationAxes(Float.NaN, Float.POSITIVE_INFINITY, 0.2f, 0f))
    }

    @Test
    fun anotherDeviceTakesOverOnlyWhenPushedPastEngage() {
        handler.updateAxes(0f, 0.9f, deviceId = 1)

        // Device 2's 0.5 push does not take over device 1's DOWN hold, while its later 0.9 push
        // does. Once it owns the hold, removing device 2 clears it.
        assertFalse(handler.updateAxes(0.5f, 0f, deviceId = 2))
        assertEquals(FocusDirection.DOWN, handler.heldDirection)

        assertTrue(handler.updateAxes(0f, -0.9f, deviceId = 2))
        assertEquals(FocusDirection.UP, handler.heldDirection)
        handler.onDeviceRemoved(2)
        assertEquals(null, handler.heldDirection)
    }
}
