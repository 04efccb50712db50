/*
 * Keeps a single support snapshot per app as a JSON object of string values in shared preferences.
 * begin replaces the snapshot with a PREPARING record for a new session, resolved merges captured
 * launch settings into it only while the stored sessionId matches the intent's id, and terminal
 * folds a session result into whatever is stored. Each of these does its read-modify-write under
 * LOCK, so concurrent callers in this process cannot interleave. begin must run before resolved
 * for the same session, or resolved finds a different or absent id and writes nothing.
 */
package com.caltania.winns.runtime.session;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Keeps the latest runtime support snapshot in shared preferences.
 */
public abstract class RuntimeSupportEvidenceStore {
  private static final String PREFS_FILE = "winns-support-runtime";
  private static final String PREF_SNAPSHOT = "snapshot";
  /**
   * Java monitors are reentrant, so read taking LOCK again inside resolved and terminal does not
   * deadlock.
   */
  private static final Object LOCK = new Object();

  public static void begin(
      Context context,
      String sessionId,
      String target,
      String runtimeArchitecture,
      long startedAt) {
    // begin builds a whole new map rather than merging, so every field left by an earlier session
    // is dropped.
    Map<String, String> begin = new LinkedHashMap<>();
    begin.put("sessionId", sessionId);
    begin.put("gameId", RuntimeSupportEvidence.gameId(null, target));
    begin.put("runtimeArchitecture", runtimeArchitecture);
    begin.put("startedAt", RuntimeSupportEvidence.timestamp(startedAt));
    // capturedAt starts equal to startedAt; resolved later moves it to the wall-clock time of
    // capture.
    begin.put("capturedAt", RuntimeSupportEvidence.timestamp(startedAt));
    begin.put("launchState", "PREPARING");
    begin.put("evidence", "NO_SESSION_EVIDENCE");
    synchronized (LOCK) {
      save(context, begin);
    }
  }

  /**
   * Persist only selections resolved for the session that is currently
   * stored. Intents without a session id are ignored.
   */
  public static void resolved(
      Context context, Intent session, Map<String, String> captured) {
    String id = session.getStringExtra("winns_runtime_session_id");
    if (id == null || id.isEmpty()) return;
    synchronized (LOCK) {
      Map<String, String> current = read(context);
      // With no stored snapshot, current is empty, get returns null and the update is skipped, as
      // it is for any other session id.
      if (!id.equals(current.get("sessionId"))) return;
      // Captured keys overwrite stored keys of the same name; keys not in captured keep their
      // begin values.
      current.putAll(RuntimeSupportEvidence.sanitize(captured));
      current.put("evidence", "RESOLVED_LAUNCH_NOT_BINARY_PROOF");
      current.put("launchState", "LAUNCH_RESOLVED");
      current.put("capturedAt", RuntimeSupportEvidence.timestamp(System.currentTimeMillis()));
      save(context, current);
    }
  }

  public static void terminal(Context context, RuntimeSessionResult result) {
    synchronized (LOCK) {
      Map<String, String> current = read(context);
      // Unlike resolved, there is no session-id check, so the result is applied to whatever
      // snapshot is stored, or to an empty map if none.
      save(context, RuntimeSupportEvidence.terminal(current, result));
    }
  }

  public static Map<String, String> read(Context context) {
    synchronized (LOCK) {
      try {
        SharedPreferences prefs = context.getApplicationContext()
            .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        // The "{}" default makes a never-written snapshot parse as an empty map.
        String raw = prefs.getString(PREF_SNAPSHOT, "{}");
        // A stored string longer than 8192 characters is not parsed at all and reads as empty.
        if (raw == null || raw.length() > 8192) return new LinkedHashMap<>();
        JSONObject object = new JSONObject(raw);
        Map<String, String> values = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
          String key = keys.next();
          Object value = object.opt(key);
          // Only string values survive; numbers, booleans, nested objects and JSON null are
          // skipped.
          if (value instanceof String) values.put(key, (String) value);
        }
        return RuntimeSupportEvidence.sanitize(values);
      } catch (Exception exception) {
        return new LinkedHashMap<>();
      }
    }
  }

  private static void save(Context context, Map<String, String> values) {
    try {
      SharedPreferences prefs = context.getApplicationContext()
          .getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
      // apply writes to disk asynchronously, but it updates the in-memory preferences at once, so
      // a read right after sees the new snapshot.
      prefs.edit()
          .putString(PREF_SNAPSHOT, new JSONObject(RuntimeSupportEvidence.sanitize(values)).toString())
          .apply();
    } catch (RuntimeException ignored) {
      // Saving the snapshot is best effort.
    }
  }
}
