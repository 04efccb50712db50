/*
 * Builds the account UI state from a fresh read of the account service. It compares that read with
 * the account that was signed in locally before the refresh.
 */
package com.caltania.winns.backup

import dev.obnofen.data.cloudauth.WinnsAccountResult
import dev.obnofen.data.cloudauth.WinnsAccountState
import dev.obnofen.feature.backup.WinnsAccountStatus
import dev.obnofen.feature.backup.WinnsAccountUiState

internal suspend fun WinNsBackupServices.readAccountUiState(
    localAccountBeforeRefresh: WinnsAccountState.SignedIn?,
): WinnsAccountUiState =
    when (val result = winnsAccounts?.readAccountState()) {
        // A null result or a failed read both fall back to the prior signed-in account's UI state,
        // or to a default state when there was none.
        null -> localAccountBeforeRefresh?.toUiState() ?: WinnsAccountUiState()
        is WinnsAccountResult.Success -> when (val state = result.value) {
            // A signed-out read shows SIGNED_OUT when nobody was signed in before, but
            // SESSION_EXPIRED when a prior local account existed.
            WinnsAccountState.SignedOut -> WinnsAccountUiState(
                if (localAccountBeforeRefresh == null) WinnsAccountStatus.SIGNED_OUT
                else WinnsAccountStatus.SESSION_EXPIRED,
            )
            is WinnsAccountState.SignedIn -> state.toUiState()
        }
        is WinnsAccountResult.Failure -> localAccountBeforeRefresh?.toUiState() ?: WinnsAccountUiState()
    }
