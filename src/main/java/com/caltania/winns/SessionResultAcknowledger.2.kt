/*
 * Exposes the runtime engine's session-result acknowledgement as a (String) -> Boolean function
 * and returns the engine's answer unchanged.
 */
package com.caltania.winns

import com.caltania.winns.runtime.CaltaniaRuntimeEngine

internal class SessionResultAcknowledger(
    private val engine: CaltaniaRuntimeEngine,
) : (String) -> Boolean {
    override fun invoke(sessionId: String): Boolean =
        engine.acknowledgeSessionResult(sessionId)
}
