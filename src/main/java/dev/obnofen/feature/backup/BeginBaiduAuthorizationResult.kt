/*
 * Suspends and returns the Baidu authorization result that the view model's services produce.
 */
package dev.obnofen.feature.backup

suspend fun BackupViewModel.beginBaiduAuthorizationResult(): BaiduConnectResult {
  return services.beginBaiduAuthorization()
}
