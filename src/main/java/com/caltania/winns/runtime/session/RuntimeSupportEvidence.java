/*
 * Builds support-evidence maps limited to an allowlist of keys and a narrow character set, then
 * fills them from a terminal session result. sanitize is the filter every returned map passes
 * through. gameId turns shortcut ids into stable identifiers, and terminal merges caller-supplied
 * enrichment with the result's timing, outcome and reason.
 */
package com.caltania.winns.runtime.session;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Sanitized support evidence, completed with the terminal session result.
 */
public abstract class RuntimeSupportEvidence {
    /**
     * Allowlist of keys that sanitize keeps; Set.of also rejects a duplicate key when the class
     * initializes.
     */
    public static final Set<String> FIELDS = Set.of("gameId", "sessionId", "capturedAt",
            "evidence", "containerId", "runtimeArchitecture", "wineVersion",
            "translator", "translatorVersion", "graphicsDriver", "graphicsDriverVersion",
            "dxWrapper", "dxWrapperVersion", "resolution", "errorCode", "launchState",
            "startedAt", "endedAt", "observedApplicationWindow", "rootExitStatus",
            "audioDriver", "vkd3dVersion", "driverProvenance");

    public static Map<String, String> sanitize(Map<String, String> values) {
        final Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            final String value = entry.getValue();
            // Entries that fail any check are dropped whole, not trimmed; e.g. a version such as
            // 1.2 (beta) is dropped because of its parentheses.
            if (FIELDS.contains(entry.getKey()) && value != null && !value.isEmpty()
                    && value.length() <= 160 && value.matches("[A-Za-z0-9_.:+ -]+")) {
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    /** Canonicalizes Steam and local shortcut ids; anything else is hashed with SHA-256. */
    public static String gameId(String shortcutId, String title) {
        // Ids with the winns.game.steam. prefix are rewritten to the steam. form before matching.
        if (shortcutId != null && shortcutId.startsWith("winns.game.steam.")) {
            shortcutId = "steam." + shortcutId.substring("winns.game.steam.".length());
        }
        // Matches steam. or steam: followed by 1 to 12 digits with no leading zero; e.g.
        // winns.game.steam.440 and steam:440 both give steam.440, while steam.0440 falls through
        // to hashing. Each result matches its own pattern, so passing it back in returns it
        // unchanged.
        if (shortcutId != null && shortcutId.matches("steam[.:][1-9][0-9]{0,11}")) {
            return "steam." + shortcutId.substring(6);
        }
        // Matches local. or local: followed by 16 to 64 hex digits or dashes in any case. Dashes
        // are stripped and the hex is lowercased; if fewer than 16 hex digits remain, the id is
        // hashed instead.
        if (shortcutId != null && shortcutId.matches("(?i)local[.:][0-9a-f-]{16,64}")) {
            final String hex = shortcutId.substring(6).replace("-", "").toLowerCase(Locale.ROOT);
            if (hex.matches("[0-9a-f]{16,64}")) return "local." + hex;
        }
        // Hashes the shortcut id, or the title when the id is null or empty, or the literal
        // unknown when both are null. The result is local. plus 64 lowercase hex digits.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((shortcutId == null
                    || shortcutId.isEmpty() ? title == null ? "unknown" : title : shortcutId)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder("local.");
            for (byte item : digest) out.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return out.toString();
        } catch (Exception ignored) { return "local.0000000000000000"; }
    }

    public static Map<String, String> terminal(Map<String, String> enrichment,
                                               RuntimeSessionResult result) {
        final Map<String, String> values = new LinkedHashMap<>();
        // Enrichment from another session comes back sanitized with no result fields, so evidence
        // from two sessions is never mixed; empty enrichment takes the merge path.
        if (!enrichment.isEmpty() && !result.getSessionId().equals(enrichment.get("sessionId"))) {
            return sanitize(enrichment);
        }
        values.putAll(sanitize(enrichment));
        // Enrichment keeps its own evidence and gameId. The fallback gameId passes the target id
        // as the title with a null shortcut id, so it always reaches the hashing branch.
        values.putIfAbsent("evidence", "RESULT_ONLY");
        values.putIfAbsent("gameId", gameId(null, result.getTargetId()));
        // Result fields overwrite enrichment values under the same keys; capturedAt reuses the end
        // time.
        values.put("sessionId", result.getSessionId());
        values.put("runtimeArchitecture", result.getRuntimeFamily());
        values.put("startedAt", timestamp(result.getStartedAtEpochMillis()));
        values.put("endedAt", timestamp(result.getEndedAtEpochMillis()));
        values.put("capturedAt", timestamp(result.getEndedAtEpochMillis()));
        values.put("launchState", result.getOutcome().name());
        values.put("errorCode", result.getReason().name());
        values.put("observedApplicationWindow",
                Boolean.toString(result.hasObservedApplicationWindow()));
        if (result.getRootExitStatus() != null) {
            values.put("rootExitStatus", result.getRootExitStatus().toString());
        }
        // The final sanitize drops result values with characters outside the allowed set, such as
        // a runtime family containing a slash.
        return sanitize(values);
    }

    /**
     * ISO-8601 UTC text, whose digits, letters, dashes, colons, dots and any plus sign all pass
     * sanitize.
     */
    public static String timestamp(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).toString();
    }
}
