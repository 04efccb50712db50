/*
 * Wraps one granted runtime session as an AutoCloseable: the first close marks it inactive, then
 * runs the release callback once, and later closes do nothing.
 */
package com.caltania.winns.runtime.session

class RuntimeSessionLease(
    val info: RuntimeSessionLeaseInfo,
    private val releaseCallback: () -> Unit,
) : AutoCloseable {
    private var closed = false

    val isActive: Boolean
        @Synchronized get() = !closed

    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        // The callback runs outside the lease lock.
        releaseCallback()
    }
}
