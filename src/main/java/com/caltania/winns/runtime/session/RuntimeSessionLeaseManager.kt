/*
 * Grants at most one active runtime session lease at a time, with all state guarded by one
 * monitor. tryAcquire first reserves a launch in GameArchiveSourceRunGate, then enters
 * CaltaniaSaveRuntimeGate, and stores the new lease only when both steps succeed. Closing that
 * lease calls release. release exits both gates and clears the slot only if the stored lease still
 * carries the same session id.
 */
package com.caltania.winns.runtime.session

import com.caltania.winns.backup.save.CaltaniaSaveRuntimeGate
import com.caltania.winns.runtime.GameArchiveSourceRunGate

object RuntimeSessionLeaseManager {
    private val monitor = Any()
    private var activeLease: RuntimeSessionLease? = null

    @JvmStatic
    fun tryAcquire(
        sessionId: String,
        targetId: String,
        targetTitle: String,
        runtimeFamily: String,
    ): RuntimeSessionLease? =
        synchronized(monitor) {
            val existing = activeLease
            // A lease that is still open blocks every new acquire, even one with the same session
            // id.
            if (existing != null && existing.isActive) {
                if (existing.info.sessionId != sessionId) {
                    GameArchiveSourceRunGate.shared.releaseLaunch(sessionId)
                }
                return null
            }
            // A closed lease of another session is cleared here, as its own release will no longer
            // match the current lease once this one is stored.
            if (existing != null && existing.info.sessionId != sessionId) {
                activeLease = null
                CaltaniaSaveRuntimeGate.exitRuntimeSession()
                GameArchiveSourceRunGate.shared.releaseLaunch(existing.info.sessionId)
            }
            // The launch is reserved before the save gate is entered, so a refused save gate can
            // hand the reservation back before returning null.
            if (!GameArchiveSourceRunGate.shared.tryReserveLaunch(sessionId, targetId)) return null
            if (!CaltaniaSaveRuntimeGate.tryEnterRuntimeSession()) {
                GameArchiveSourceRunGate.shared.releaseLaunch(sessionId)
                return null
            }
            val info = RuntimeSessionLeaseInfo(
                sessionId = sessionId,
                targetId = targetId,
                targetTitle = targetTitle,
                runtimeFamily = runtimeFamily,
            )
            // The callback captures the session id, not the lease, so release can tell whether the
            // stored lease is still this one.
            val lease = RuntimeSessionLease(info) {
                release(sessionId)
            }
            activeLease = lease
            lease
        }

    private fun release(sessionId: String) {
        synchronized(monitor) {
            val lease = activeLease ?: return
            // A close from a lease that has already been replaced by another session's lease is
            // ignored.
            if (lease.info.sessionId != sessionId) return
            activeLease = null
            CaltaniaSaveRuntimeGate.exitRuntimeSession()
            GameArchiveSourceRunGate.shared.releaseLaunch(sessionId)
        }
    }

    @JvmStatic
    fun isSessionActive(): Boolean =
        synchronized(monitor) {
            // A lease that is stored but already closed counts as inactive.
            activeLease?.isActive == true
        }
}
