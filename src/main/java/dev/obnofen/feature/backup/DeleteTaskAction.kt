package dev.obnofen.feature.backup

internal class DeleteTaskAction(
    private val model: BackupViewModel,
    private val action: BackupUiAction.DeleteTask,
) {
    suspend operator fun invoke() {
        // Failures while deleting are ignored.
        try {
            model.services.deleteTask(action.taskId)
        } catch (e: Exception) {
        }
    }
}
