/*
 * Suspends while the view model's services cancel Baidu authorization, and returns their result
 * unchanged.
 */
package dev.obnofen.feature.backup

suspend fun BackupViewModel.cancelBaiduAuthorizationResult() =
  services.cancelBaiduAuthorization()
