package com.caltania.xserver;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.LockSupport;

/**
 * Paces frames per stream at the configured frame rate. Each stream's next-available frame time
 * is tracked separately. Frames within a stream that arrive before its next slot are delayed,
 * spacing them by 1/framerate. There is no cross-stream coordination: if multiple streams run at
 * the same rate their frames may still align relative to each other. Slots only accumulate while
 * a stream keeps arriving before its next slot; once a call arrives at or after that slot, the
 * slot snaps to "now" and no delay is added.
 * Presentation timing is derived from the display refresh rate.
 */
public final class FramePacer {
    interface NanoClock {
        long nanoTime();
    }

    interface WaitStrategy {
        void waitNanos(long nanos);
    }

    public static final class PresentationTiming {
        public final long ustMicros;
        public final long msc;

        private PresentationTiming(long ustMicros, long msc) {
            this.ustMicros = ustMicros;
            this.msc = msc;
        }
    }

    private static final class StreamState {
        /** Absolute nanos at which this stream's next frame should release. */
        private long nextFrameNanos;
    }

    private final ConcurrentHashMap<Integer, StreamState> streams = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Thread, Boolean> waiters = new ConcurrentHashMap<>();
    private final AtomicLong waitGeneration = new AtomicLong();
    private final Object timingLock = new Object();
    private final NanoClock clock;
    private final WaitStrategy waitStrategy;
    private volatile int frameRateHz;
    private volatile long frameIntervalNanos;
    private volatile int displayRefreshRateHz;
    private long displayFrameIntervalNanos;
    private long timingEpochMsc;
    private long timingEpochNanos;
    private boolean timingInitialized;
    private volatile boolean shuttingDown;

    FramePacer(int displayRefreshRateHz, NanoClock clock, WaitStrategy waitStrategy) {
        this.clock = clock;
        this.waitStrategy = waitStrategy;
        // The clock must already be assigned, because this call reads it. The frame rate defaults
        // to the refresh rate.
        setDisplayRefreshRateHz(displayRefreshRateHz);
        setFrameRateHz(displayRefreshRateHz);
    }

    public FramePacer(int displayRefreshRateHz) {
        this(displayRefreshRateHz, System::nanoTime, LockSupport::parkNanos);
    }

    public void setFrameRateHz(int rateHz) {
        if (rateHz <= 0) throw new IllegalArgumentException("frameRateHz must be positive");
        frameRateHz = rateHz;
        // Ceiling division keeps frames from arriving faster than the rate, e.g. 60 Hz gives
        // 16,666,667 ns.
        frameIntervalNanos = (1_000_000_000L + rateHz - 1) / rateHz;
        // Drops slots and waits that were computed with the old interval.
        cancelPendingWaits();
    }

    public void setDisplayRefreshRateHz(int refreshHz) {
        if (refreshHz <= 0) throw new IllegalArgumentException("displayRefreshRateHz must be positive");
        // Truncating division, e.g. 60 Hz gives 16,666,666 ns.
        long newDisplayFrameIntervalNanos = 1_000_000_000L / refreshHz;
        synchronized (timingLock) {
            long now = clock.nanoTime();
            if (timingInitialized) {
                long elapsedNanos = Math.max(0L, now - timingEpochNanos);
                // Adds the frames counted at the old interval to the epoch before switching, so
                // MSC never goes backwards.
                timingEpochMsc += elapsedNanos / displayFrameIntervalNanos;
            } else {
                // On first use MSC is derived from the clock, e.g. 1,000,000,000 ns at 60 Hz gives
                // 60.
                timingEpochMsc = Math.max(0L, now) / newDisplayFrameIntervalNanos;
                timingInitialized = true;
            }
            timingEpochNanos = now;
            displayRefreshRateHz = refreshHz;
            displayFrameIntervalNanos = newDisplayFrameIntervalNanos;
        }
    }

    /**
     * Returns MSC/UST based on display refresh rate; MSC increments once per display frame interval.
     */
    public PresentationTiming getPresentationTiming() {
        synchronized (timingLock) {
            long now = clock.nanoTime();
            // Clamping keeps MSC from decreasing if the clock reads earlier than the epoch.
            long elapsedNanos = Math.max(0L, now - timingEpochNanos);
            long msc = timingEpochMsc + elapsedNanos / displayFrameIntervalNanos;
            return new PresentationTiming(now / 1_000L, msc);
        }
    }

    /** Break any in-flight awaitFrame and invalidate outstanding stream slots. */
    public void cancelPendingWaits() {
        streams.clear();
        waitGeneration.incrementAndGet();
        for (Thread waiter : waiters.keySet()) LockSupport.unpark(waiter);
    }

    /** Release any current or future waits permanently. */
    public void shutdown() {
        shuttingDown = true;
        cancelPendingWaits();
    }

    public void awaitFrame(int streamId) {
        if (shuttingDown) return;

        // Taken before claiming a slot, so any cancel after this point ends the wait.
        long generation = waitGeneration.get();
        StreamState state = streams.computeIfAbsent(streamId, ignored -> new StreamState());
        long target;
        long interval = frameIntervalNanos;
        long now = clock.nanoTime();
        synchronized (state) {
            // Zero marks a new or cleared stream. A first or late call releases now and books the
            // next slot one interval ahead.
            if (state.nextFrameNanos == 0L || now >= state.nextFrameNanos) {
                target = now;
                state.nextFrameNanos = now + interval;
            } else {
                target = state.nextFrameNanos;
                // Early calls queue up, so three early frames wait one, two and three intervals.
                state.nextFrameNanos += interval;
            }
        }
        if (target <= clock.nanoTime()) return;

        Thread currentThread = Thread.currentThread();
        waiters.put(currentThread, Boolean.TRUE);
        try {
            long remainingNanos;
            while (!shuttingDown
                    && generation == waitGeneration.get()
                    && (remainingNanos = target - clock.nanoTime()) > 0L) {
                // Parking returns at once while interrupted, so without this check the loop would
                // spin.
                if (currentThread.isInterrupted()) return;
                // The 50 ms cap bounds each sleep, so shutdown or cancel is noticed even when an
                // unpark is missed.
                waitStrategy.waitNanos(Math.min(remainingNanos, 50_000_000L));
            }
        } finally {
            waiters.remove(currentThread);
        }
    }
}
