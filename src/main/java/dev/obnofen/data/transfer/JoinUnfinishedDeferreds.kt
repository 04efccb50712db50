/*
 * Suspends until every listed deferred finishes, joining them one at a time in list order.
 */
package dev.obnofen.data.transfer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

internal suspend fun CoroutineScope.joinUnfinishedDeferreds(unfinished: List<Deferred<*>>) {
    // join waits without rethrowing a failed deferred's exception, unlike await.
    unfinished.forEach { deferred ->
        deferred.join()
    }
}
