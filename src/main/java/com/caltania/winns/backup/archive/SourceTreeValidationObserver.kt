/*
 * Receives a callback each time a full source tree scan begins.
 */
package com.caltania.winns.backup.archive

interface SourceTreeValidationObserver {
    fun fullTreeScanStarted()
}
