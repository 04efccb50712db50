/*
 * Wraps a login request as a no-argument function object that can be handed straight to a click
 * handler. Each call forwards the shared Compose state holders and backup services to doLogin.
 */
package com.caltania.winns.account

import androidx.compose.runtime.MutableState
import com.caltania.winns.backup.WinNsBackupServices
import dev.obnofen.data.cloudauth.WinnsAccountState
import kotlinx.coroutines.CoroutineScope

internal class LoginAction(
    private val scope: CoroutineScope,
    private val isBusy: MutableState<Boolean>,
    private val username: MutableState<String>,
    private val password: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val backupServices: WinNsBackupServices,
    private val currentAccount: MutableState<WinnsAccountState.SignedIn?>,
    private val successMessage: MutableState<String?>,
) : () -> Unit {
    /**
     * Passing the MutableState holders rather than their values lets doLogin read the username and
     * password as they are at click time, not at construction.
     */
    override fun invoke() {
        doLogin(
            scope = scope,
            isBusy = isBusy,
            username = username,
            password = password,
            errorMessage = errorMessage,
            backupServices = backupServices,
            currentAccount = currentAccount,
            successMessage = successMessage,
        )
    }
}
