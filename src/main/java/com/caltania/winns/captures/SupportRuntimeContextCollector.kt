/*
 * Supplies runtime evidence for support reports. An empty map from the store is replaced by a
 * single "evidence" marker entry.
 */
package com.caltania.winns.captures

import android.content.Context
import com.caltania.winns.runtime.session.RuntimeSupportEvidenceStore

class SupportRuntimeContextCollector(context: Context) {
    private val app = context.applicationContext

    fun collect(): Map<String, String> {
        val context = RuntimeSupportEvidenceStore.read(app)
        return context.takeIf { it.isNotEmpty() } ?: mapOf("evidence" to "NO_SESSION_EVIDENCE")
    }
}
