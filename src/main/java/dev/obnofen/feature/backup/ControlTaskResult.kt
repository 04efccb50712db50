/*
 * The action must be a ControlTask, because any other kind makes the cast throw
 * ClassCastException; its inner action goes to control along with the task.
 */
package dev.obnofen.feature.backup

suspend fun BackupViewModel.controlTaskResult(task: BackupTaskUiState, action: BackupUiAction) =
  control.invoke(task, (action as BackupUiAction.ControlTask).action)
