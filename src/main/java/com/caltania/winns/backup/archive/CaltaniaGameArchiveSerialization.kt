package com.caltania.winns.backup.archive

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.withLock

/**
 * Runs [block] while holding the shared materialization mutex, so only one
 * block runs at a time.
 */
internal suspend fun <T> serialized(block: suspend () -> T): T = coroutineScope {
    // The mutex is not reentrant, so nesting serialized inside block suspends forever.
    CaltaniaGameArchiveMaterializer.MATERIALIZATION_MUTEX.withLock { block() }
}
