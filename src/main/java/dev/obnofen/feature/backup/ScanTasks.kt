/*
 * Runs one scan of the transfer task repository and returns its result.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferTask

internal class ScanTasks(private val repo: TransferTaskRepository) {
    /**
     * Every call passes true, so callers cannot pick another mode.
     */
    suspend operator fun invoke(): RepositoryScanResult<TransferTask> =
        repo.scan(true)
}
