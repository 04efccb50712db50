/*
 * Suspends until every worker job has completed. The map keys play no part in this.
 */
package dev.obnofen.data.transfer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal class JoinWorkers(
    private val workers: Map<Int, Job>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // toList() takes a snapshot of the jobs before joining, so the joins run over a fixed
        // list.
        workers.values.toList().joinAll()
    }
}
