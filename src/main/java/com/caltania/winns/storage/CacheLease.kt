package com.caltania.winns.storage

import java.io.Closeable
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// Closes a lease that was acquired but not delivered because the caller was cancelled.
suspend fun <T : Closeable> acquireCacheLease(
    dispatcher: CoroutineDispatcher,
    acquire: () -> T,
): T {
    var lease: T? = null
    return try {
        withContext(dispatcher) { acquire().also { lease = it } }
    } catch (cancelled: CancellationException) {
        // Non-null only when acquire finished but cancellation hit on return, so nobody else holds
        // this lease.
        lease?.close()
        throw cancelled
    }
}
