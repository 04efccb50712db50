/*
 * Sends only the snapshot's file to the services' Baidu delete request and returns the archive
 * action result.
 */
package dev.obnofen.feature.backup

suspend fun BackupViewModel.requestBaiduUserFileDeleteResult(snapshot: BackupViewModel.BaiduDeleteSnapshot): BackupArchiveActionResult {
  return services.requestBaiduUserFileDelete(snapshot.file)
}
