/*
 * Keeps one pending RuntimeSessionResult as JSON in a private preferences file until a caller
 * acknowledges it by session id. publish overwrites the single entry, peekLatest reads it without
 * removing it, and acknowledge or clear remove it. All four hold one static lock and write with
 * commit, so each returns after its write has finished. The Context overloads resolve the
 * preferences file and delegate to the SharedPreferences overloads.
 */
package com.caltania.winns.runtime.session;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * Persists the latest runtime session result until it is acknowledged.
 */
public abstract class RuntimeSessionResultStore {
    /**
     * Static, so every caller in the process waits on the same lock; this keeps the read, check
     * and remove in acknowledge from interleaving with publish.
     */
    private static final Object LOCK = new Object();
    private static final String LATEST_RESULT_KEY = "latest_result_json";
    private static final String TAG = "WinNsRuntimeResult";

    public static boolean publish(Context context, RuntimeSessionResult result) {
        // Hands the result to the support evidence store before persisting it here; the return
        // value reflects only this store's write.
        RuntimeSupportEvidenceStore.terminal(context, result);
        return publish(preferences(context), result);
    }

    /**
     * Serialization or write errors are logged and reported as false. A new publish replaces any
     * older result that was never acknowledged.
     */
    static boolean publish(SharedPreferences preferences, RuntimeSessionResult result) {
        synchronized (LOCK) {
            try {
                return preferences.edit()
                        .putString(LATEST_RESULT_KEY, result.toJson().toString())
                        .commit();
            } catch (Exception error) {
                Log.e(TAG, "Unable to persist runtime session result", error);
                return false;
            }
        }
    }

    public static RuntimeSessionResult peekLatest(Context context) {
        return peekLatest(preferences(context));
    }

    static RuntimeSessionResult peekLatest(SharedPreferences preferences) {
        synchronized (LOCK) {
            final String encoded = preferences.getString(LATEST_RESULT_KEY, null);
            // An unreadable entry is deleted so later reads don't keep failing on it.
            if (encoded == null || encoded.isEmpty()) return null;
            try {
                return RuntimeSessionResult.fromJson(new JSONObject(encoded));
            } catch (Exception error) {
                Log.e(TAG, "Discarding unreadable runtime session result", error);
                preferences.edit().remove(LATEST_RESULT_KEY).commit();
                return null;
            }
        }
    }

    public static boolean acknowledge(Context context, String sessionId) {
        return acknowledge(preferences(context), sessionId);
    }

    static boolean acknowledge(SharedPreferences preferences, String sessionId) {
        // A blank id can never match a stored result, so it is refused without touching storage.
        if (sessionId == null || sessionId.trim().isEmpty()) return false;
        synchronized (LOCK) {
            final String encoded = preferences.getString(LATEST_RESULT_KEY, null);
            // Nothing stored counts as already acknowledged.
            if (encoded == null || encoded.isEmpty()) return true;
            final RuntimeSessionResult current;
            try {
                current = RuntimeSessionResult.fromJson(new JSONObject(encoded));
            } catch (Exception error) {
                Log.e(TAG, "Discarding unreadable runtime session result", error);
                return preferences.edit().remove(LATEST_RESULT_KEY).commit();
            }
            // A result from another session stays stored and false is returned, so a stale
            // acknowledgement cannot remove a newer result.
            if (!current.getSessionId().equals(sessionId)) return false;
            final boolean acknowledged = preferences.edit().remove(LATEST_RESULT_KEY).commit();
            if (!acknowledged) Log.w(TAG, "Runtime result could not be acknowledged");
            return acknowledged;
        }
    }

    public static void clear(Context context) { clear(preferences(context)); }

    static void clear(SharedPreferences preferences) {
        synchronized (LOCK) {
            preferences.edit().remove(LATEST_RESULT_KEY).commit();
        }
    }

    private static SharedPreferences preferences(Context context) {
        // Using the application context gives the same preferences file whichever component calls.
        return context.getApplicationContext().getSharedPreferences(
                "winns-runtime-session-results", Context.MODE_PRIVATE);
    }
}
