/*
 * Deletes one task by its id through the view model's services.
 */
package dev.obnofen.feature.backup

import kotlin.coroutines.cancellation.CancellationException

internal class DeleteTaskAction(
    private val model: BackupViewModel,
    private val action: BackupUiAction.DeleteTask,
) {
    suspend operator fun invoke() {
        // Failures while deleting are ignored.
        try {
            model.services.deleteTask(action.taskId)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation still propagates; only other exceptions are
            // dropped.
            throw e
        } catch (e: Exception) {
        }
    }
}
