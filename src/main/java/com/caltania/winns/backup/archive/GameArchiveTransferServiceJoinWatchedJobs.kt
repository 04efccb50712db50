/*
 * Suspends until every watched job has completed, then reports true; the task ids are never read.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll

internal suspend fun joinWatchedJobs(watched: Map<TransferTaskId, Job>): Boolean {
    watched.values.joinAll()
    return true
}
