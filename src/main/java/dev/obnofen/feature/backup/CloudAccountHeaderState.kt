/*
 * Reduces BackupUiState to a single header status by checking three things in order: whether
 * capabilities are loaded, whether the WinNS account is signed in, and then the Baidu account
 * state.
 */
package dev.obnofen.feature.backup

enum class CloudAccountHeaderState {
    CHECKING,
    UNAVAILABLE,
    WINNS_LOGIN_REQUIRED,
    BAIDU_AUTHORIZATION_PENDING,
    BAIDU_CONNECT_REQUIRED,
    CONNECTED
}

/**
 * For example, null capabilities with loading false gives UNAVAILABLE. A signed-in user with
 * REAUTHORIZATION_REQUIRED and no authorization in flight gives BAIDU_CONNECT_REQUIRED.
 */
fun BackupUiState.cloudAccountHeaderState(): CloudAccountHeaderState {
    val capabilities = capabilities ?: return when {
        loading -> CloudAccountHeaderState.CHECKING
        else -> CloudAccountHeaderState.UNAVAILABLE
    }
    // Any status other than SIGNED_IN returns here, before Baidu is examined.
    if (capabilities.winnsAccount.status != WinnsAccountStatus.SIGNED_IN) {
        return CloudAccountHeaderState.WINNS_LOGIN_REQUIRED
    }
    return when (capabilities.baidu.account) {
        BackupAccountState.CONNECTED -> CloudAccountHeaderState.CONNECTED
        BackupAccountState.NOT_CONNECTED,
        BackupAccountState.REAUTHORIZATION_REQUIRED -> if (baiduAuthorizationInFlight) {
            CloudAccountHeaderState.BAIDU_AUTHORIZATION_PENDING
        } else {
            CloudAccountHeaderState.BAIDU_CONNECT_REQUIRED
        }
    }
}
