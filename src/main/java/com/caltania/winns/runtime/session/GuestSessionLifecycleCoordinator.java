/*
 * Runs a daemon single-thread scheduler that ticks once a second, and also on demand after a root
 * exit or a window unmap. Each tick gathers three views of the guest session: the Windows process
 * list built from WinHandler callbacks, the host child processes, and the X clients and visible
 * windows. It then hands them to GuestSessionLifecyclePolicy. The first terminal decision, or a
 * call to finishWithTerminalEventIfRunning, wins the stopped flag, detaches the observer, shuts
 * the scheduler down and delivers at most one TerminalEvent. stop does the same teardown without a
 * callback. Process-list state is shared with the observer callback and is guarded by
 * processSnapshotLock.
 */
package com.caltania.winns.runtime.session;

import android.os.SystemClock;
import android.util.Log;

import com.caltania.core.ProcessHelper;
import com.caltania.winhandler.OnGetProcessInfoListener;
import com.caltania.winhandler.ProcessInfo;
import com.caltania.winhandler.WinHandler;
import com.caltania.xenvironment.components.XServerComponent;
import com.caltania.xserver.Window;
import com.caltania.xserver.XLock;
import com.caltania.xserver.XServer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Periodically samples guest processes, X clients and windows and reports when the session ends. */
public final class GuestSessionLifecycleCoordinator {
    /**
     * Runs on whichever thread wins the stop flag: the monitor thread for a policy decision, or
     * the caller of finishWithTerminalEventIfRunning.
     */
    public interface TerminalCallback {
        void onTerminal(TerminalEvent event);
    }

    /**
     * The max fields are peaks seen across all ticks, not values from the final tick.
     */
    public static final class TerminalEvent {
        public final GuestSessionLifecyclePolicy.TerminalReason reason;
        public final Integer rootExitStatus;
        public final long durationMillis;
        public final boolean directGameLaunch;
        public final boolean observedStrongRuntimeActivity;
        public final boolean observedTargetProcess;
        public final boolean observedApplicationWindow;
        public final int maxWindowsProcessCount;
        public final int maxXClientCount;
        public final int maxHostGuestProcessCount;

        private TerminalEvent(GuestSessionLifecyclePolicy.TerminalReason reason, Integer rootExitStatus,
                              long durationMillis, boolean directGameLaunch,
                              boolean observedStrongRuntimeActivity, boolean observedTargetProcess,
                              boolean observedApplicationWindow, int maxWindowsProcessCount,
                              int maxXClientCount, int maxHostGuestProcessCount) {
            this.reason = reason;
            this.rootExitStatus = rootExitStatus;
            this.durationMillis = durationMillis;
            this.directGameLaunch = directGameLaunch;
            this.observedStrongRuntimeActivity = observedStrongRuntimeActivity;
            this.observedTargetProcess = observedTargetProcess;
            this.observedApplicationWindow = observedApplicationWindow;
            this.maxWindowsProcessCount = maxWindowsProcessCount;
            this.maxXClientCount = maxXClientCount;
            this.maxHostGuestProcessCount = maxHostGuestProcessCount;
        }
    }

    private static final String TAG = "WinNsGuestSession";
    /**
     * Serves both as the tick period and as the minimum spacing between listProcesses requests.
     */
    private static final long PROCESS_REQUEST_PERIOD_MILLIS = 1000L;
    /**
     * An older snapshot counts as stale. Its names are then ignored and the policy sees zero
     * Windows processes.
     */
    private static final long PROCESS_SNAPSHOT_FRESH_MILLIS = 3500L;

    private final boolean directGameLaunch;
    private final String targetExecutableName;
    private final XServer xServer;
    private final XServerComponent xServerComponent;
    private final TerminalCallback terminalCallback;
    private final long startedAtElapsedMillis;
    private final GuestSessionLifecyclePolicy policy;
    /**
     * A single thread runs scheduled and immediate ticks one at a time, so tick never overlaps
     * itself. The daemon flag keeps the monitor from holding the process open.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "winns-guest-session-monitor");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The one gate for teardown; every path that stops must win compareAndSet on it first.
     */
    private final AtomicBoolean stopped = new AtomicBoolean();

    private final WinHandler winHandler;

    /**
     * Kept as a single instance so the removal calls pass the same reference that start
     * registered.
     */
    private final OnGetProcessInfoListener processInfoObserver = this::onProcessInfo;

    /**
     * These three fields are read and written only under processSnapshotLock. A value of -1 means
     * no request or snapshot yet.
     */
    private WindowsProcessSnapshot windowsProcessSnapshot = WindowsProcessSnapshot.EMPTY;
    private long processRequestOutstandingAtElapsedMillis = -1L;
    private long lastProcessRequestAtElapsedMillis = -1L;

    /**
     * Volatile because window callbacks write it from other threads while tick reads it.
     */
    private volatile long lastApplicationWindowEventAtElapsedMillis = -1L;
    private int maxWindowsProcessCount;
    private int maxXClientCount;
    private int maxHostGuestProcessCount;

    public GuestSessionLifecycleCoordinator(boolean directGameLaunch, String targetExecutableName,
                                            XServer xServer, XServerComponent xServerComponent, WinHandler winHandler,
                                            TerminalCallback terminalCallback) {
        this.directGameLaunch = directGameLaunch;
        this.targetExecutableName = GuestProcessClassifier.executableName(targetExecutableName);
        this.xServer = xServer;
        this.xServerComponent = xServerComponent;
        this.winHandler = winHandler;
        this.terminalCallback = terminalCallback;
        this.startedAtElapsedMillis = SystemClock.elapsedRealtime();
        // The policy gets the same start time, so its timings and durationMillis share one origin.
        this.policy = new GuestSessionLifecyclePolicy(directGameLaunch, startedAtElapsedMillis);
    }

    public void start() {
        if (stopped.get()) return;
        // The observer is registered before the first tick so the reply to its first request is
        // captured.
        winHandler.addProcessInfoObserver(processInfoObserver);

        // Zero initial delay makes the first sample immediate.
        scheduler.scheduleAtFixedRate(this::tickSafely, 0L, PROCESS_REQUEST_PERIOD_MILLIS, TimeUnit.MILLISECONDS);
    }

    public void onRootProcessExited(int status) {
        policy.onRootProcessExited(status, SystemClock.elapsedRealtime());
        // Samples right away instead of waiting up to a full period after the exit.
        requestImmediateTick();
    }

    public void onApplicationWindowMapped(Window window) {
        // A recent map is trusted for 2500 ms by tick, covering windows not yet found by the tree
        // scan.
        if (isVisibleApplicationWindow(window)) {
            lastApplicationWindowEventAtElapsedMillis = SystemClock.elapsedRealtime();
        }
    }

    public void onApplicationWindowUnmapped(Window window) {
        // Any unmap invalidates the recorded window event.
        lastApplicationWindowEventAtElapsedMillis = -1L;
        requestImmediateTick();
    }

    /**
     * Queues one extra tick unless stopped. A stop that races with this leaves nothing to do.
     */
    private void requestImmediateTick() {
        if (stopped.get()) return;
        try {
            scheduler.execute(this::tickSafely);
        } catch (RejectedExecutionException ignored) {
            // The scheduler was shut down after the check; the session is already ending.
        }
    }

    /**
     * Forces the session to end with one event unless a stop already happened. The reason is
     * SESSION_BECAME_IDLE when strong activity was seen, else ROOT_EXIT_WITHOUT_HANDOFF.
     */
    public void finishWithTerminalEventIfRunning() {
        if (!stopped.compareAndSet(false, true)) return;
        winHandler.removeProcessInfoObserver(processInfoObserver);
        // A tick already running then fails its own compareAndSet, so no second event is sent.
        scheduler.shutdownNow();

        long now = SystemClock.elapsedRealtime();
        GuestSessionLifecyclePolicy.TerminalReason reason = policy.hasObservedStrongRuntimeActivity()
            ? GuestSessionLifecyclePolicy.TerminalReason.SESSION_BECAME_IDLE
            : GuestSessionLifecyclePolicy.TerminalReason.ROOT_EXIT_WITHOUT_HANDOFF;
        terminalCallback.onTerminal(new TerminalEvent(
            reason, policy.getRootExitStatus(), now - startedAtElapsedMillis, directGameLaunch,
            policy.hasObservedStrongRuntimeActivity(), policy.hasObservedTargetProcess(),
            policy.hasObservedApplicationWindow(), maxWindowsProcessCount, maxXClientCount,
            maxHostGuestProcessCount));
    }

    public void stop() {
        if (!stopped.compareAndSet(false, true)) return;
        winHandler.removeProcessInfoObserver(processInfoObserver);
        scheduler.shutdownNow();
    }

    /**
     * The catch matters because a task run by scheduleAtFixedRate that throws has all its later
     * runs cancelled.
     */
    private void tickSafely() {
        if (stopped.get()) return;
        try {
            tick();
        } catch (RuntimeException error) {
            Log.w(TAG, "Unable to sample one runtime lifecycle interval", error);
        }
    }

    private void tick() {
        long now = SystemClock.elapsedRealtime();
        // The reply comes through onProcessInfo later, so this tick works with the previously
        // published snapshot.
        maybeRequestWindowsProcessSnapshot(now);
        WindowsProcessSnapshot windowsSnapshot;
        synchronized (processSnapshotLock) {
            windowsSnapshot = windowsProcessSnapshot;
        }
        // Example: a snapshot received at 10000 is fresh up to now = 13500 and stale at 13501.
        // EMPTY, stamped -1, is never fresh.
        boolean processSnapshotFresh = windowsSnapshot.receivedAtElapsedMillis >= 0L
            && now - windowsSnapshot.receivedAtElapsedMillis <= PROCESS_SNAPSHOT_FRESH_MILLIS;
        boolean targetProcessRunning = false;
        int windowsApplicationProcessCount = 0;
        if (processSnapshotFresh) {
            for (Object processNameValue : windowsSnapshot.processNames) {
                String processName = (String) processNameValue;
                // The target is checked on every name, including infrastructure names that are not
                // counted as applications.
                targetProcessRunning |= GuestProcessClassifier.matchesTarget(processName, targetExecutableName);
                if (GuestProcessClassifier.isApplicationProcess(processName)) {
                    windowsApplicationProcessCount++;
                }
            }
        }

        int hostGuestProcessCount = 0;
        for (Object value : ProcessHelper.getChildProcesses()) {
            ProcessHelper.PStat process = (ProcessHelper.PStat) value;
            // Zombie and dead entries are skipped, since they no longer stand for running work.
            if (process.state == ProcessHelper.PState.ZOMBIE || process.state == ProcessHelper.PState.DEAD) continue;
            boolean targetHostProcess = false;
            String procName = GuestProcessClassifier.executableName(process.name);
            // An application-looking name is matched directly. A wine or box64 launcher, or an
            // empty name, is judged by the executable in its command line instead.
            if (GuestProcessClassifier.isApplicationProcess(procName)) {
                targetHostProcess = GuestProcessClassifier.matchesTarget(procName, targetExecutableName);
            } else if (procName.startsWith("wine") || procName.startsWith("box64") || procName.isEmpty()) {
                String cmdExecutable = GuestProcessClassifier.executableName(process.cmdline);
                if (GuestProcessClassifier.isApplicationProcess(cmdExecutable)) {
                    targetHostProcess = GuestProcessClassifier.matchesTarget(cmdExecutable, targetExecutableName);
                }
            }
            // Counts processes flagged as guest ones plus any host process that matched the
            // target.
            if (process.guestProcess || targetHostProcess) hostGuestProcessCount++;
            targetProcessRunning |= targetHostProcess;
        }

        int xClientCount = xServerComponent.getConnectedClientCount();
        int visibleApplicationWindowCount = countVisibleApplicationWindows();
        // Example: the scan finds no window and one was mapped 2000 ms ago, so one visible window
        // is reported. At 2501 ms the grace no longer applies.
        if (visibleApplicationWindowCount == 0 && lastApplicationWindowEventAtElapsedMillis >= 0L
            && now - lastApplicationWindowEventAtElapsedMillis <= 2500L) {
            visibleApplicationWindowCount = 1;
        }

        // The peak uses the snapshot size even when stale, while the observation below reports 0
        // for a stale snapshot.
        maxWindowsProcessCount = Math.max(maxWindowsProcessCount, windowsSnapshot.processNames.size());
        maxXClientCount = Math.max(maxXClientCount, xClientCount);
        maxHostGuestProcessCount = Math.max(maxHostGuestProcessCount, hostGuestProcessCount);

        GuestSessionLifecyclePolicy.Decision decision = policy.evaluate(new GuestSessionLifecyclePolicy.Observation(
            now, processSnapshotFresh, targetProcessRunning, windowsApplicationProcessCount,
            processSnapshotFresh ? windowsSnapshot.processNames.size() : 0,
            visibleApplicationWindowCount, xClientCount, hostGuestProcessCount));
        // Only the first caller to set stopped sends an event. The observer and scheduler are torn
        // down before the callback, which then runs on this monitor thread.
        if (decision.isTerminal() && stopped.compareAndSet(false, true)) {
            Log.i(TAG, "Guest session terminal: reason=" + decision.getTerminalReason()
                + ", elapsed=" + (now - startedAtElapsedMillis) + "ms"
                + ", targetRunning=" + targetProcessRunning
                + ", hostGuests=" + hostGuestProcessCount
                + ", xClients=" + xClientCount
                + ", visibleWindows=" + visibleApplicationWindowCount
                + ", observedStrong=" + policy.hasObservedStrongRuntimeActivity()
                + ", observedWindow=" + policy.hasObservedApplicationWindow());
            winHandler.removeProcessInfoObserver(processInfoObserver);
            scheduler.shutdownNow();
            terminalCallback.onTerminal(new TerminalEvent(
                decision.getTerminalReason(), policy.getRootExitStatus(), now - startedAtElapsedMillis,
                directGameLaunch, policy.hasObservedStrongRuntimeActivity(),
                policy.hasObservedTargetProcess(), policy.hasObservedApplicationWindow(),
                maxWindowsProcessCount, maxXClientCount, maxHostGuestProcessCount));
        }
    }

    /**
     * Skips a request when one is in flight for under 3000 ms, or when the last request was under
     * a period ago. Example: a request at 5000 with no reply blocks the ticks at 6000 and 7000;
     * the tick at 8000 requests again.
     */
    private void maybeRequestWindowsProcessSnapshot(long nowElapsedMillis) {
        // Until WinHandler is initialized no request is sent, so the snapshot stays EMPTY and
        // stale.
        if (!winHandler.isInitialized()) return;
        synchronized (processSnapshotLock) {
            boolean outstanding = processRequestOutstandingAtElapsedMillis >= 0L
                && nowElapsedMillis - processRequestOutstandingAtElapsedMillis < 3000L;
            if (outstanding || lastProcessRequestAtElapsedMillis >= 0L
                && nowElapsedMillis - lastProcessRequestAtElapsedMillis < PROCESS_REQUEST_PERIOD_MILLIS) {
                return;
            }
            lastProcessRequestAtElapsedMillis = nowElapsedMillis;
            processRequestOutstandingAtElapsedMillis = nowElapsedMillis;
        }
        // The lock is not held across this call.
        winHandler.listProcesses();
    }

    private final Object processSnapshotLock = new Object();
    private String[] pendingProcessNames;
    private boolean[] pendingProcessSlots;
    private int pendingProcessSlotCount;

    /**
     * Builds one list from per-entry callbacks that each carry an index and the total count. Index
     * 0 or a changed count restarts the buffer. Slot flags count distinct indices, so a repeated
     * index cannot complete the list early. Example: count 3 with indices 0, 2, 2, 1 gives slot
     * counts 1, 2, 2, 3, and the list is published after index 1.
     */
    private void onProcessInfo(int index, int count, ProcessInfo processInfo) {
        synchronized (processSnapshotLock) {
            // A zero or negative count publishes a fresh empty snapshot, which means a confirmed
            // empty list rather than a stale one.
            if (count <= 0) {
                windowsProcessSnapshot = new WindowsProcessSnapshot(SystemClock.elapsedRealtime(), Collections.emptyList());
                resetPendingProcessSnapshot();
                return;
            }
            if (index < 0 || index >= count) return;
            if (index == 0 || pendingProcessNames == null || pendingProcessNames.length != count) {
                pendingProcessNames = new String[count];
                pendingProcessSlots = new boolean[count];
                pendingProcessSlotCount = 0;
            }
            if (!pendingProcessSlots[index]) {
                pendingProcessSlots[index] = true;
                pendingProcessSlotCount++;
            }
            // A null entry is stored as an empty name, which the classifier treats as neither an
            // application nor a target.
            pendingProcessNames[index] = processInfo != null ? processInfo.name : "";
            if (pendingProcessSlotCount == count) {
                ArrayList names = new ArrayList(count);
                Collections.addAll(names, pendingProcessNames);
                windowsProcessSnapshot = new WindowsProcessSnapshot(SystemClock.elapsedRealtime(),
                    Collections.unmodifiableList(names));
                resetPendingProcessSnapshot();
            }
        }
    }

    private void resetPendingProcessSnapshot() {
        pendingProcessNames = null;
        pendingProcessSlots = null;
        pendingProcessSlotCount = 0;
        // Clearing the in-flight mark lets the next request go out once the one-period spacing has
        // passed.
        processRequestOutstandingAtElapsedMillis = -1L;
    }

    private int countVisibleApplicationWindows() {
        // The window manager lock is held for the whole traversal, so the tree cannot change under
        // the recursion.
        try (XLock ignored = xServer.lock(XServer.Lockable.WINDOW_MANAGER)) {
            int count = 0;
            for (Window child : xServer.windowManager.rootWindow.getChildren()) {
                count += countVisibleApplicationWindows(child);
            }
            return count;
        }
    }

    /**
     * Counts the window itself and every nested descendant, not only direct children of the root.
     */
    private int countVisibleApplicationWindows(Window window) {
        int count = isVisibleApplicationWindow(window) ? 1 : 0;
        for (Window child : window.getChildren()) count += countVisibleApplicationWindows(child);
        return count;
    }

    /**
     * Rejects windows that are unrenderable, desktop, console, or under 32 pixels on either side.
     * It then rejects class names that classify as infrastructure, and known helper class or title
     * fragments. A window with no class and no name still counts if it is a surface.
     */
    static boolean isVisibleApplicationWindow(Window window) {
        if (window == null || !window.isRenderable() || window.isDesktopWindow()
            || window.isConsoleWindow()
            || window.getWidth() < 32 || window.getHeight() < 32) return false;
        String className = window.getClassName();
        if (!className.isEmpty() && !GuestProcessClassifier.isApplicationProcess(className)) return false;

        String lowerClass = className.toLowerCase(Locale.ROOT);
        String lowerName = window.getName().toLowerCase(Locale.ROOT);
        if (lowerClass.contains("winhandler") || lowerClass.contains("explorer")
            || lowerClass.contains("services") || lowerClass.contains("winedevice")
            || lowerClass.contains("plugplay") || lowerClass.contains("wineboot")
            || lowerClass.contains("conhost")
            || lowerClass.contains("ime") || lowerClass.contains("tray")
            || lowerClass.contains("progman") || lowerClass.contains("shell_traywnd")) return false;
        if (lowerName.equals("desktop") || lowerName.equals("wine desktop")
            || lowerName.contains("winhandler") || lowerName.contains("wine system tray")
            || lowerName.contains("default ime") || lowerName.contains("olemainthreadwndname")
            || lowerName.contains("msctfime")) return false;
        return !className.isEmpty() || !lowerName.isEmpty() || window.isSurface();
    }

    /**
     * EMPTY carries a -1 timestamp, so it is never treated as fresh.
     */
    private static final class WindowsProcessSnapshot {
        static final WindowsProcessSnapshot EMPTY = new WindowsProcessSnapshot(
            -1L, Collections.emptyList());

        final long receivedAtElapsedMillis;
        final List processNames;

        WindowsProcessSnapshot(long receivedAtElapsedMillis, List processNames) {
            this.receivedAtElapsedMillis = receivedAtElapsedMillis;
            this.processNames = processNames;
        }
    }
}
