/*
 * Follows the login action's pattern without credential fields: calling it forwards the busy flag,
 * message states, backup services and signed-in account holder to doLogout.
 */
package com.caltania.winns.account

import androidx.compose.runtime.MutableState
import com.caltania.winns.backup.WinNsBackupServices
import dev.obnofen.data.cloudauth.WinnsAccountState
import kotlinx.coroutines.CoroutineScope

internal class LogoutAction(
    private val scope: CoroutineScope,
    private val isBusy: MutableState<Boolean>,
    private val errorMessage: MutableState<String?>,
    private val successMessage: MutableState<String?>,
    private val backupServices: WinNsBackupServices,
    private val currentAccount: MutableState<WinnsAccountState.SignedIn?>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep each holder matched to its parameter, although the constructor
        // lists them in a different order.
        doLogout(
            scope = scope,
            isBusy = isBusy,
            errorMessage = errorMessage,
            successMessage = successMessage,
            backupServices = backupServices,
            currentAccount = currentAccount,
        )
    }
}
