/*
 * Function object that passes a result id to the engine's acknowledgeSessionResult and returns its
 * Boolean answer.
 */
package com.caltania.winns

import com.caltania.winns.runtime.CaltaniaRuntimeEngine

class SessionResultAcknowledger(private val engine: CaltaniaRuntimeEngine) : (String) -> Boolean {
    override fun invoke(resultId: String): Boolean = engine.acknowledgeSessionResult(resultId)
}
