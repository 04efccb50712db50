package dev.obnofen.feature.backup

import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.backup.task.TransferTask

/**
 * Unlike the other actions, reads the repository directly rather than model services.
 */
private class ScanTasks(private val repo: TransferTaskRepository) {
    suspend operator fun invoke(): List<TransferTask> =
        repo.scan(true)
}
