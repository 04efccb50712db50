/*
 * Starts a backup from the game center for an optional game id. It records the current account
 * generation and a new backup request, sets GameCenter as the screen to return to, and then
 * switches the shared destination to Backup.
 */
package com.caltania.winns

import androidx.compose.runtime.MutableState
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupEntryRequest
import java.util.UUID

internal class BackupStarter(
    private val accountGeneration: Long,
    private val backupEntryAccountGenerationDelegate: MutableState<Long?>,
    private val backupEntryDelegate: MutableState<BackupEntryRequest?>,
    private val backupReturnDestinationDelegate: MutableState<WinNsDestination>,
    private val destinationDelegate: MutableState<WinNsDestination>,
) : (GameId?) -> Unit {
    override fun invoke(gameId: GameId?) {
        backupEntryAccountGenerationDelegate.value = accountGeneration
        // A fresh random UUID gives each request its own id, even when the same gameId, or null,
        // is passed twice.
        backupEntryDelegate.value = BackupEntryRequest(UUID.randomUUID().toString(), gameId)
        backupReturnDestinationDelegate.value = WinNsDestination.GameCenter
        destinationDelegate.value = WinNsDestination.Backup
    }
}
