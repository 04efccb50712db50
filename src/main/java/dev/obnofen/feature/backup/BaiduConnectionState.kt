/*
 * Baidu capabilities loaded with the overview; account gates the file listing, and
 * connectRequirement gates authorization, defaulting to BROKER_UNAVAILABLE.
 */
package dev.obnofen.feature.backup

data class BaiduConnectionState(
    val appKeyPresent: Boolean = false,
    val approval: ApplicationApproval = ApplicationApproval.UNKNOWN,
    val brokerConnected: Boolean = false,
    val account: BackupAccountState = BackupAccountState.NOT_CONNECTED,
    val quota: BackupQuota? = null,
    val archiveTransferAvailable: Boolean = false,
    val archiveDeleteAvailable: Boolean = false,
    val connectRequirement: BaiduConnectRequirement = BaiduConnectRequirement.BROKER_UNAVAILABLE,
)
