package dev.obnofen.feature.backup

import dev.obnofen.core.backup.TransferTaskId
import kotlin.coroutines.cancellation.CancellationException

internal class DeleteTerminalTasksAction(
    private val terminalTaskIds: Set<TransferTaskId>,
    private val model: BackupViewModel,
) {
    suspend operator fun invoke() {
        // Every id is attempted; a failure leaves that task in the store and is otherwise ignored.
        terminalTaskIds.forEach { taskId ->
            try {
                model.services.deleteTask(taskId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
            }
        }
    }
}
