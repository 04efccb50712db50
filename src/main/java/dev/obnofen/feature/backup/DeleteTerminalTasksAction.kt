package dev.obnofen.feature.backup

import dev.obnofen.core.backup.TransferTaskId

internal class DeleteTerminalTasksAction(
    private val terminalTaskIds: Set<TransferTaskId>,
    private val model: BackupViewModel,
) {
    suspend operator fun invoke() {
        // The first failure stops the loop and is ignored.
        try {
            // Ids after the failing one are left undeleted.
            terminalTaskIds.forEach { taskId ->
                model.services.deleteTask(taskId)
            }
        } catch (e: Exception) {
        }
    }
}
