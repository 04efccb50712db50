/*
 * Calls the engine's acknowledgeSessionResult with the given result id and hands back the engine's
 * Boolean reply.
 */
package com.caltania.winns

import com.caltania.winns.runtime.CaltaniaRuntimeEngine

class SessionResultAcknowledgerSecond(private val engine: CaltaniaRuntimeEngine) : (String) -> Boolean {
    override fun invoke(resultId: String): Boolean = engine.acknowledgeSessionResult(resultId)
}
