/*
 * Immutable record of how one guest session ended: outcome, reason, timing, root exit status and
 * peak activity counts. classifyOutcome maps the lifecycle policy's stop reason and history onto a
 * user-facing Outcome. The constructor normalizes its inputs, and toJson and fromJson give a
 * versioned round trip. fromJson rebuilds through the constructor, so stored data passes the same
 * checks as new data.
 */
package com.caltania.winns.runtime.session;

import org.json.JSONException;
import org.json.JSONObject;

/** Typed, execution-scoped user outcome. */
public final class RuntimeSessionResult {
    public enum Outcome { COMPLETED, ENDED_EARLY, FAILED_TO_START, RUNTIME_FAILURE }

    /**
     * The first three names match GuestSessionLifecyclePolicy.TerminalReason; the rest are further
     * causes a caller can record.
     */
    public enum Reason {
        SESSION_BECAME_IDLE,
        ROOT_EXIT_WITHOUT_HANDOFF,
        STARTUP_TIMEOUT,
        SAVE_RECOVERY_IN_PROGRESS,
        RUNTIME_SESSION_BUSY,
        CONTAINER_NOT_FOUND,
        WINEPREFIX_UPDATE_FAILED,
        ENVIRONMENT_SETUP_FAILED,
        RUNTIME_BUNDLE_MISSING,
        HOST_ABI_MISMATCH,
        HOST_EXEC_DENIED,
        WINE_INIT_FAILED,
        TRANSLATOR_MODULE_LOAD_FAILED,
        GRAPHICS_INIT_FAILED,
        GAME_EARLY_EXIT,
        AUDIO_OR_INPUT_UNAVAILABLE
    }

    private final String sessionId;
    private final String targetId;
    private final String targetTitle;
    private final String runtimeFamily;
    private final Outcome outcome;
    private final Reason reason;
    private final long startedAtEpochMillis;
    private final long endedAtEpochMillis;
    private final Integer rootExitStatus;
    private final boolean observedTargetProcess;
    private final boolean observedApplicationWindow;
    /**
     * Peak counts, checked to be non-negative like the policy's Observation counts.
     */
    private final int maxWindowsProcessCount;
    private final int maxXClientCount;
    private final int maxHostGuestProcessCount;

    public RuntimeSessionResult(String sessionId,
                                String targetId,
                                String targetTitle,
                                String runtimeFamily,
                                Outcome outcome,
                                Reason reason,
                                long startedAtEpochMillis,
                                long endedAtEpochMillis,
                                Integer rootExitStatus,
                                boolean observedTargetProcess,
                                boolean observedApplicationWindow,
                                int maxWindowsProcessCount,
                                int maxXClientCount,
                                int maxHostGuestProcessCount) {
        // sessionId is the key the result store acknowledges by, so it must not be blank.
        if (sessionId == null || sessionId.trim().isEmpty()) throw new IllegalArgumentException("sessionId cannot be blank");
        if (outcome == null || reason == null) throw new IllegalArgumentException("outcome and reason are required");
        this.sessionId = sessionId;
        // Null text becomes empty. A null or empty runtime family falls back to BOX64_WINE, but
        // one made only of spaces is kept as given.
        this.targetId = safe(targetId);
        this.targetTitle = safe(targetTitle);
        this.runtimeFamily = safe(runtimeFamily).isEmpty() ? "BOX64_WINE" : runtimeFamily;
        this.outcome = outcome;
        this.reason = reason;
        // Times are clamped so the start is never negative and the end never comes before the
        // start; e.g. start -5 with end 100 becomes 0 and 100, and start 200 with end 100 becomes
        // 200 and 200.
        this.startedAtEpochMillis = Math.max(0L, startedAtEpochMillis);
        this.endedAtEpochMillis = Math.max(this.startedAtEpochMillis, endedAtEpochMillis);
        this.rootExitStatus = rootExitStatus;
        this.observedTargetProcess = observedTargetProcess;
        this.observedApplicationWindow = observedApplicationWindow;
        this.maxWindowsProcessCount = nonNegative(maxWindowsProcessCount);
        this.maxXClientCount = nonNegative(maxXClientCount);
        this.maxHostGuestProcessCount = nonNegative(maxHostGuestProcessCount);
    }

    /**
     * Rules are checked in order and the first match wins.
     */
    public static Outcome classifyOutcome(GuestSessionLifecyclePolicy.TerminalReason reason,
                                          Integer rootExitStatus,
                                          boolean directGameLaunch,
                                          boolean observedStrongActivity,
                                          boolean observedApplicationWindow,
                                          long durationMillis) {
        // A session that never showed strong activity, or that stopped by startup timeout or
        // missing handoff, failed to start whatever its exit status; only an idle stop or a null
        // reason gets past this check.
        if (!observedStrongActivity
                || reason == GuestSessionLifecyclePolicy.TerminalReason.STARTUP_TIMEOUT
                || reason == GuestSessionLifecyclePolicy.TerminalReason.ROOT_EXIT_WITHOUT_HANDOFF) {
            return Outcome.FAILED_TO_START;
        }
        // A direct launch only counts as started if it showed an application window.
        if (directGameLaunch && !observedApplicationWindow) return Outcome.FAILED_TO_START;
        // A non-zero exit within 30 s is a runtime failure. Example: an idle stop after 12,000 ms
        // with status 1 gives RUNTIME_FAILURE, and with status 0 or no status it gives
        // ENDED_EARLY. After 45,000 ms the result is COMPLETED whatever the status.
        if (rootExitStatus != null && rootExitStatus != 0 && durationMillis < 30_000L) {
            return Outcome.RUNTIME_FAILURE;
        }
        return durationMillis < 30_000L ? Outcome.ENDED_EARLY : Outcome.COMPLETED;
    }

    /**
     * Writes schema version 1. rootExitStatus is left out when null, so the presence check in
     * fromJson restores null rather than a number.
     */
    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("schemaVersion", 1);
        json.put("sessionId", sessionId);
        json.put("targetId", targetId);
        json.put("targetTitle", targetTitle);
        json.put("runtimeFamily", runtimeFamily);
        json.put("outcome", outcome.name());
        json.put("reason", reason.name());
        json.put("startedAtEpochMillis", startedAtEpochMillis);
        json.put("endedAtEpochMillis", endedAtEpochMillis);
        if (rootExitStatus != null) json.put("rootExitStatus", rootExitStatus);
        json.put("observedTargetProcess", observedTargetProcess);
        json.put("observedApplicationWindow", observedApplicationWindow);
        json.put("maxWindowsProcessCount", maxWindowsProcessCount);
        json.put("maxXClientCount", maxXClientCount);
        json.put("maxHostGuestProcessCount", maxHostGuestProcessCount);
        return json;
    }

    /**
     * Only schemaVersion 1 is accepted. sessionId, outcome, reason and both times are required,
     * and getters throw JSONException when one is missing. An unknown outcome or reason name
     * throws IllegalArgumentException from valueOf. Optional fields fall back to the same defaults
     * the constructor uses.
     */
    public static RuntimeSessionResult fromJson(JSONObject json) throws JSONException {
        if (json.getInt("schemaVersion") != 1) {
            throw new JSONException("Unsupported runtime session result schema");
        }
        return new RuntimeSessionResult(
                json.getString("sessionId"),
                json.optString("targetId", ""),
                json.optString("targetTitle", ""),
                json.optString("runtimeFamily", "BOX64_WINE"),
                Outcome.valueOf(json.getString("outcome")),
                Reason.valueOf(json.getString("reason")),
                json.getLong("startedAtEpochMillis"),
                json.getLong("endedAtEpochMillis"),
                json.has("rootExitStatus") ? Integer.valueOf(json.getInt("rootExitStatus")) : null,
                json.optBoolean("observedTargetProcess", false),
                json.optBoolean("observedApplicationWindow", false),
                json.optInt("maxWindowsProcessCount", 0),
                json.optInt("maxXClientCount", 0),
                json.optInt("maxHostGuestProcessCount", 0));
    }

    private static String safe(String value) { return value == null ? "" : value; }
    private static int nonNegative(int value) {
        if (value < 0) throw new IllegalArgumentException("Metric counts cannot be negative");
        return value;
    }

    public String getSessionId() { return sessionId; }
    public String getTargetId() { return targetId; }
    public String getTargetTitle() { return targetTitle; }
    public String getRuntimeFamily() { return runtimeFamily; }
    /**
     * Case-insensitive match on the runtime family string.
     */
    public boolean isFex() { return "FEX_ARM64EC".equalsIgnoreCase(runtimeFamily); }
    public Outcome getOutcome() { return outcome; }
    public Reason getReason() { return reason; }
    public long getStartedAtEpochMillis() { return startedAtEpochMillis; }
    public long getEndedAtEpochMillis() { return endedAtEpochMillis; }
    public Integer getRootExitStatus() { return rootExitStatus; }
    public boolean hasObservedApplicationWindow() { return observedApplicationWindow; }
}
