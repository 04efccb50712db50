/*
 * The identifiers for one planning call; the planner resolves targetId and checks the result
 * against gameId.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId

data class CaltaniaGameArchivePlanRequest(
    val publicationTaskId: TransferTaskId,
    val backupId: BackupId,
    val gameId: GameId,
    val targetId: String,
)
