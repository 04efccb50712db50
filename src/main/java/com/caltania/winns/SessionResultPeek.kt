/*
 * Zero-argument function object that returns whatever peekLatestSessionResult on the engine gives,
 * which may be null.
 */
package com.caltania.winns

import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.session.RuntimeSessionResult

class SessionResultPeek(private val engine: CaltaniaRuntimeEngine) : () -> RuntimeSessionResult? {
    override fun invoke(): RuntimeSessionResult? = engine.peekLatestSessionResult()
}
