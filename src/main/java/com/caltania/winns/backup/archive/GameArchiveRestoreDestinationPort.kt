package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId

/** Lists, binds and authorizes restore destinations. */
internal interface GameArchiveRestoreDestinationPort {
    /**
     * Takes the selection id as the string that options expose.
     */
    fun bind(
        gameId: GameId,
        displayName: String,
        explicitSelectionId: String?,
        compatibleShortcutTargetId: String?,
    ): GameArchiveRestoreDestinationBindingResult

    fun listOptions(
        gameId: GameId,
        displayName: String,
    ): GameArchiveRestoreDestinationOptionsResult

    /**
     * The binding holds the bookmarks and relative destination that are checked again here.
     */
    fun authorize(
        restoreTaskId: TransferTaskId,
        backupId: BackupId,
        gameId: GameId,
        targetId: String,
        binding: GameArchiveRestoreDestinationBinding,
    ): CaltaniaArchiveDestinationResult
}
