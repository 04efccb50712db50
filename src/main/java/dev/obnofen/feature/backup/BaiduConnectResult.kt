/*
 * Outcomes of a Baidu authorization step: open a browser, wait, reload once connected, or show an
 * issue.
 */
package dev.obnofen.feature.backup

sealed interface BaiduConnectResult {
    data object Idle : BaiduConnectResult
    data object Connected : BaiduConnectResult
    data object Pending : BaiduConnectResult
    data class OpenBrowser(val request: ExternalAuthorizationRequest) : BaiduConnectResult
    data class Rejected(val issue: BackupIssue) : BaiduConnectResult
}
