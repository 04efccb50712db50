/*
 * Each call asks the engine for its latest session result through peekLatestSessionResult and
 * returns it, which may be null.
 */
package com.caltania.winns

import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.session.RuntimeSessionResult

class SessionResultPeekSecond(private val engine: CaltaniaRuntimeEngine) : () -> RuntimeSessionResult? {
    override fun invoke(): RuntimeSessionResult? = engine.peekLatestSessionResult()
}
