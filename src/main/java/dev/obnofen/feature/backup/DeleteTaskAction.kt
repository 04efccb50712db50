package dev.obnofen.feature.backup

private class DeleteTaskAction(
    private val model: BackupViewModel,
    private val action: BackupUiAction.DeleteTask,
) {
    suspend operator fun invoke() {
        // Failures while deleting are ignored.
        try {
            model.services.deleteTask(action.taskId)
            // Runs only after the service call succeeds; skipped when tasks is null.
            model.tasks?.delete(action.taskId)
        } catch (e: Exception) {
        }
    }
}
