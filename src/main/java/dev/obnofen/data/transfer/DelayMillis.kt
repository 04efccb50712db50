/*
 * Suspends the caller for the given milliseconds without blocking its thread.
 */
package dev.obnofen.data.transfer

import kotlinx.coroutines.delay

private object DelayMillis : suspend (Long) -> Unit {
    override suspend fun invoke(value: Long) = delay(value)
}
