/*
 * Decides, from periodic snapshots of guest processes and windows plus a single root-exit notice,
 * whether a guest session should keep running or stop, and why. A caller reports the root exit
 * through onRootProcessExited and passes Observation snapshots to evaluate, which returns a
 * Decision. Both methods share one monitor and a set of history flags. The first terminal Decision
 * is cached and returned for every later call, so the stop reason never changes. All times come
 * from one caller-supplied elapsed-millisecond clock, so the start time, the exit time and the
 * observations must use the same clock.
 */
package com.caltania.winns.runtime.session;

/**
 * Deterministic authority for deciding when the guest execution session must stop.
 */
public final class GuestSessionLifecyclePolicy {
    /**
     * Why evaluate stopped the session; each value comes from a single path in evaluate.
     */
    public enum TerminalReason {
        STARTUP_TIMEOUT,
        ROOT_EXIT_WITHOUT_HANDOFF,
        SESSION_BECAME_IDLE
    }

    /**
     * One snapshot of guest state passed to evaluate. Every count is checked in the constructor,
     * so a negative value fails at construction instead of skewing the activity tests.
     * windowsProcessCount only counts as activity when processSnapshotFresh is true.
     */
    public static final class Observation {
        public final long nowElapsedMillis;
        public final boolean processSnapshotFresh;
        public final boolean targetProcessRunning;
        public final int windowsApplicationProcessCount;
        public final int windowsProcessCount;
        public final int visibleApplicationWindowCount;
        public final int xClientCount;
        public final int hostGuestProcessCount;

        public Observation(long nowElapsedMillis,
                           boolean processSnapshotFresh,
                           boolean targetProcessRunning,
                           int windowsApplicationProcessCount,
                           int windowsProcessCount,
                           int visibleApplicationWindowCount,
                           int xClientCount,
                           int hostGuestProcessCount) {
            this.nowElapsedMillis = nowElapsedMillis;
            this.processSnapshotFresh = processSnapshotFresh;
            this.targetProcessRunning = targetProcessRunning;
            this.windowsApplicationProcessCount = nonNegative(windowsApplicationProcessCount);
            this.windowsProcessCount = nonNegative(windowsProcessCount);
            this.visibleApplicationWindowCount = nonNegative(visibleApplicationWindowCount);
            this.xClientCount = nonNegative(xClientCount);
            this.hostGuestProcessCount = nonNegative(hostGuestProcessCount);
        }

        private static int nonNegative(int value) {
            if (value < 0) throw new IllegalArgumentException("Process and client counts cannot be negative");
            return value;
        }
    }

    /**
     * Result of one evaluation, where a null reason means keep running. keepRunning always returns
     * the same shared instance, while terminate builds a new one that the policy caches.
     */
    public static final class Decision {
        private static final Decision KEEP_RUNNING = new Decision(null);
        private final TerminalReason terminalReason;

        private Decision(TerminalReason terminalReason) {
            this.terminalReason = terminalReason;
        }

        public static Decision keepRunning() {
            return KEEP_RUNNING;
        }

        public static Decision terminate(TerminalReason reason) {
            return new Decision(reason);
        }

        public boolean isTerminal() {
            return terminalReason != null;
        }

        public TerminalReason getTerminalReason() {
            return terminalReason;
        }
    }

    /**
     * Fixed configuration; the timeouts are validated once in the constructor and never change.
     */
    private final boolean directGameLaunch;
    private final long startedAtElapsedMillis;
    private final long startupTimeoutMillis;
    private final long rootHandoffGraceMillis;
    private final long weakHandoffTimeoutMillis;
    private final long activeQuiescenceGraceMillis;

    /**
     * History flags that only ever go from false to true inside evaluate; later observations are
     * judged by what the session has already shown.
     */
    private boolean observedStrongRuntimeActivity;
    private boolean observedAnyRuntimeActivity;
    private boolean observedTargetProcess;
    private boolean observedApplicationWindow;
    private boolean rootExited;
    private Integer rootExitStatus;
    /**
     * -1 means not set. The exit time is only read once rootExited is true, and the quiet start is
     * cleared whenever activity resets the idle countdown.
     */
    private long rootExitedAtElapsedMillis = -1L;
    private long quietSinceElapsedMillis = -1L;
    /**
     * Non-null once the session has stopped; from then on evaluate returns it and
     * onRootProcessExited does nothing.
     */
    private Decision terminalDecision;

    public GuestSessionLifecyclePolicy(boolean directGameLaunch, long startedAtElapsedMillis) {
        // Defaults: 120 s to reach strong activity, 8 s after root exit when nothing runs, 120 s
        // after root exit while only weak activity remains, and 2 s of quiet before idling out.
        this(directGameLaunch, startedAtElapsedMillis, 120_000L, 8_000L, 120_000L, 2_000L);
    }

    GuestSessionLifecyclePolicy(boolean directGameLaunch,
                                long startedAtElapsedMillis,
                                long startupTimeoutMillis,
                                long rootHandoffGraceMillis,
                                long weakHandoffTimeoutMillis,
                                long activeQuiescenceGraceMillis) {
        // Every window must be positive, and the weak handoff window may not be shorter than the
        // plain grace, because evaluate picks it when some activity remains; e.g. a grace of 8,000
        // with a weak timeout of 5,000 is rejected.
        if (startupTimeoutMillis <= 0L || rootHandoffGraceMillis <= 0L
                || weakHandoffTimeoutMillis < rootHandoffGraceMillis || activeQuiescenceGraceMillis <= 0L) {
            throw new IllegalArgumentException("Lifecycle timeouts are invalid");
        }
        this.directGameLaunch = directGameLaunch;
        this.startedAtElapsedMillis = startedAtElapsedMillis;
        this.startupTimeoutMillis = startupTimeoutMillis;
        this.rootHandoffGraceMillis = rootHandoffGraceMillis;
        this.weakHandoffTimeoutMillis = weakHandoffTimeoutMillis;
        this.activeQuiescenceGraceMillis = activeQuiescenceGraceMillis;
    }

    /**
     * Records only the first exit and ignores calls after the session has stopped, so the exit
     * time that drives the handoff timer stays fixed.
     */
    public synchronized void onRootProcessExited(int status, long nowElapsedMillis) {
        if (rootExited || terminalDecision != null) return;
        rootExited = true;
        rootExitStatus = status;
        rootExitedAtElapsedMillis = nowElapsedMillis;
    }

    /**
     * Checks run in priority order: cached stop, strong activity, direct-launch idle rules,
     * root-exit rules, then the startup timeout.
     */
    public synchronized Decision evaluate(Observation observation) {
        if (terminalDecision != null) return terminalDecision;
        // Times before the start would give negative elapsed durations, so they are rejected.
        if (observation.nowElapsedMillis < startedAtElapsedMillis) {
            throw new IllegalArgumentException("Observation predates session start");
        }

        // Strong activity is judged before the history flags below are updated, so the
        // application-process test sees only target processes and windows from earlier
        // observations.
        final boolean strongActivity = hasStrongActivity(observation);
        // Weak activity shows the guest is still alive without proving the game is up, for example
        // host-side guest processes or X clients.
        final boolean weakActivity = strongActivity
                || observation.hostGuestProcessCount > 0
                || observation.xClientCount > 0
                || (observation.processSnapshotFresh && observation.windowsProcessCount > 0);

        observedAnyRuntimeActivity |= weakActivity;
        observedTargetProcess |= observation.targetProcessRunning;
        observedApplicationWindow |= observation.visibleApplicationWindowCount > 0;

        // Any strong activity cancels a running idle countdown.
        if (strongActivity) {
            observedStrongRuntimeActivity = true;
            quietSinceElapsedMillis = -1L;
            return Decision.keepRunning();
        }

        // For a direct launch that has already shown strong activity, once a window has ever
        // appeared, weak activity no longer holds the session and the idle countdown runs; before
        // any window, weak activity keeps it open.
        if (directGameLaunch && observedStrongRuntimeActivity) {
            if (observedApplicationWindow) {
                return terminateAfterQuiescence(observation.nowElapsedMillis);
            }
            if (weakActivity) {
                quietSinceElapsedMillis = -1L;
                return Decision.keepRunning();
            }
            return terminateAfterQuiescence(observation.nowElapsedMillis);
        }

        // After the root exit with strong activity already seen, the same idle rules as for a
        // direct launch apply.
        if (rootExited) {
            if (observedStrongRuntimeActivity) {
                if (observedApplicationWindow) {
                    return terminateAfterQuiescence(observation.nowElapsedMillis);
                }
                if (weakActivity) {
                    quietSinceElapsedMillis = -1L;
                    return Decision.keepRunning();
                }
                return terminateAfterQuiescence(observation.nowElapsedMillis);
            }
            // Without strong activity the session waits for a handoff from the exited root. It
            // uses the long weak timeout while anything still runs and the short grace otherwise,
            // chosen afresh on each observation. Example with defaults: the root exits at 10,000
            // and a quiet observation at 18,000 gives 8,000 >= 8,000, so the session stops. An
            // observation with X clients keeps it running until 130,000, unless a later quiet
            // observation reaches the 8,000 grace first.
            final long handoffWait = weakActivity ? weakHandoffTimeoutMillis : rootHandoffGraceMillis;
            if (observation.nowElapsedMillis - rootExitedAtElapsedMillis >= handoffWait) {
                return terminal(TerminalReason.ROOT_EXIT_WITHOUT_HANDOFF);
            }
            return Decision.keepRunning();
        }

        // With the root still running, only a session that never showed strong activity can time
        // out. A non-direct session that has shown strong activity keeps running here, with no
        // idle countdown.
        if (!observedStrongRuntimeActivity
                && observation.nowElapsedMillis - startedAtElapsedMillis >= startupTimeoutMillis) {
            return terminal(TerminalReason.STARTUP_TIMEOUT);
        }
        return Decision.keepRunning();
    }

    /**
     * For direct launches only application activity counts as strong; otherwise an X client or a
     * fresh, non-empty Windows process count also counts as strong.
     */
    private boolean hasStrongActivity(Observation observation) {
        // Windows application processes only count as activity until the target process
        // or an application window has been observed.
        final boolean applicationActivity = observation.targetProcessRunning
                || (!observedApplicationWindow && !observedTargetProcess
                        && observation.windowsApplicationProcessCount > 0)
                || observation.visibleApplicationWindowCount > 0;

        if (directGameLaunch) return applicationActivity;

        return applicationActivity
                || observation.xClientCount > 0
                || (observation.processSnapshotFresh && observation.windowsProcessCount > 0);
    }

    /**
     * Starts the idle clock on the first quiet observation and stops once it has run for the grace
     * period. Example with the 2,000 default: quiet at 50,000 starts the clock, 51,500 keeps
     * running, and 52,000 stops as SESSION_BECAME_IDLE.
     */
    private Decision terminateAfterQuiescence(long nowElapsedMillis) {
        if (quietSinceElapsedMillis < 0L) {
            quietSinceElapsedMillis = nowElapsedMillis;
        }
        if (nowElapsedMillis - quietSinceElapsedMillis >= activeQuiescenceGraceMillis) {
            return terminal(TerminalReason.SESSION_BECAME_IDLE);
        }
        return Decision.keepRunning();
    }

    /**
     * Caches the decision so every later evaluate returns it unchanged.
     */
    private Decision terminal(TerminalReason reason) {
        terminalDecision = Decision.terminate(reason);
        return terminalDecision;
    }

    /**
     * The accessors take the same lock as evaluate, so callers read flags as of the last completed
     * evaluation.
     */
    public synchronized boolean hasObservedStrongRuntimeActivity() {
        return observedStrongRuntimeActivity;
    }

    public synchronized boolean hasObservedTargetProcess() {
        return observedTargetProcess;
    }

    public synchronized boolean hasObservedApplicationWindow() {
        return observedApplicationWindow;
    }

    /**
     * Null until onRootProcessExited has been called.
     */
    public synchronized Integer getRootExitStatus() {
        return rootExitStatus;
    }
}
