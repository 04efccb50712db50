/*
 * Suspends while the view model's services install the downloaded task, passing the optional
 * container id through as given.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.TransferTaskId

suspend fun BackupViewModel.installDownloadedTaskResult(taskId: TransferTaskId, containerId: Int?) =
  services.installDownloadedTask(taskId, containerId)
