/*
 * Closeable handle whose release callback runs only on the first close; later closes do nothing.
 */
package com.caltania.winns.backup.save

class SaveOperationLease internal constructor(private val release: () -> Unit) : AutoCloseable {
    private var closed = false

    override fun close() {
        synchronized(this) {
            if (closed) return
            closed = true
        }
        // Runs outside the lock, so the callback never runs while holding the monitor.
        release()
    }

    internal val isActive: Boolean get() = synchronized(this) { !closed }
}
