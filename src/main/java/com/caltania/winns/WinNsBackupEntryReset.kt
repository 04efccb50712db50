/*
 * Clears the shared backup entry request when its recorded account generation does not match the
 * one this reset was built with.
 */
package com.caltania.winns

import androidx.compose.runtime.MutableState
import dev.obnofen.feature.backup.BackupEntryRequest

internal class WinNsBackupEntryReset(
    private val accountGeneration: Long,
    private val backupEntryAccountGenerationDelegate: MutableState<Long?>,
    private val backupEntryDelegate: MutableState<BackupEntryRequest?>,
) {
    suspend fun run() {
        // Drop a backup entry that belongs to another account generation
        if (backupEntryAccountGenerationDelegate.value != accountGeneration) {
            // A null recorded generation never equals a Long, so an entry with no recorded
            // generation is cleared too.
            backupEntryDelegate.value = null
        }
    }
}
