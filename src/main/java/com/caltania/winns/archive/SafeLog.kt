/*
 * Wrappers over android.util.Log that swallow any exception a logging call throws, so logging
 * cannot interrupt the caller; w and e also log the throwable when one is given.
 */
package com.caltania.winns.archive

import android.util.Log

internal object SafeLog {
    fun d(tag: String, msg: String) {
        runCatching { Log.d(tag, msg) }
    }

    fun i(tag: String, msg: String) {
        runCatching { Log.i(tag, msg) }
    }

    fun w(tag: String, msg: String, tr: Throwable? = null) {
        runCatching { if (tr != null) Log.w(tag, msg, tr) else Log.w(tag, msg) }
    }

    fun e(tag: String, msg: String, tr: Throwable?) {
        runCatching { if (tr != null) Log.e(tag, msg, tr) else Log.e(tag, msg) }
    }
}
