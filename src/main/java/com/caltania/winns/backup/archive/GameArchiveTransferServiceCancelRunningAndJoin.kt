/*
 * Waits for a job to finish and then always reports true.
 */
package com.caltania.winns.backup.archive

import kotlinx.coroutines.Job

internal suspend fun cancelRunningAndJoin(job: Job): Boolean {
    job.join()
    return true
}
