/*
 * Names the restore task, backup, game and target that a destination authorization is requested
 * for. Only this module can construct it, but any caller can read its fields.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId

class CaltaniaArchiveRestoreAuthorizationRequest internal constructor(
    val restoreTaskId: TransferTaskId,
    val backupId: BackupId,
    val gameId: GameId,
    val targetId: String
) {
    /**
     * Two requests are equal when all four identifiers are equal, the same fields that hashCode
     * combines.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is CaltaniaArchiveRestoreAuthorizationRequest &&
            restoreTaskId == other.restoreTaskId &&
            backupId == other.backupId &&
            gameId == other.gameId &&
            targetId == other.targetId

    override fun hashCode(): Int =
        ((restoreTaskId.hashCode() * 31 + backupId.hashCode()) * 31 +
            gameId.hashCode()) * 31 + targetId.hashCode()

    /**
     * Unlike the authorization, this prints every field.
     */
    override fun toString(): String = "CaltaniaArchiveRestoreAuthorizationRequest(restoreTaskId=$restoreTaskId, " +
        "backupId=$backupId, gameId=$gameId, targetId=$targetId)"
}
