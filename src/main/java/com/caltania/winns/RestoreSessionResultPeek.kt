/*
 * Function object that reads the engine's latest session result through peekLatestSessionResult,
 * which may return null.
 */
package com.caltania.winns

import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.session.RuntimeSessionResult

class RestoreSessionResultPeek(private val engine: CaltaniaRuntimeEngine) : () -> RuntimeSessionResult? {
    override fun invoke(): RuntimeSessionResult? = engine.peekLatestSessionResult()
}
