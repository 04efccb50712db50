/*
 * Arbitrates runtime I/O sessions against explicit saves under one monitor: many runtime sessions
 * may overlap, a save starts only when none are open, and sessions are refused while a save is
 * active.
 */
package com.caltania.winns.backup.save

/**
 * One process-local arbitration point for live Caltania I/O and explicit save operations.
 */
internal object CaltaniaSaveRuntimeGate {
  private val monitor = Any()
  private var runtimeSessions = 0
  private var saveOperationActive = false

  @JvmStatic
  fun tryEnterRuntimeSession(): Boolean = synchronized(monitor) {
    if (saveOperationActive) {
      false
    } else {
      runtimeSessions += 1
      true
    }
  }

  @JvmStatic
  fun exitRuntimeSession() = synchronized(monitor) {
    // Exiting without a matching successful enter throws IllegalStateException.
    check(runtimeSessions > 0) { "Runtime session gate is unbalanced" }
    runtimeSessions -= 1
  }

  fun tryBeginSaveOperation(): SaveOperationLease? = synchronized(monitor) {
    if (saveOperationActive || runtimeSessions != 0) {
      null
    } else {
      saveOperationActive = true
      // Hands the lease the callback that clears the save flag.
      SaveOperationLease(this::endSaveOperation)
    }
  }

  private fun endSaveOperation() = synchronized(monitor) {
    check(saveOperationActive) { "Save operation gate is unbalanced" }
    saveOperationActive = false
  }
}
