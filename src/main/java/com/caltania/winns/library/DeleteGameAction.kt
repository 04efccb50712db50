/*
 * Carries out one game-removal request chosen by a GameDeleteMode and reports the outcome as a
 * Result that carries a user-facing message. Removing from the library clears the game's
 * shortcuts, container binding, favorite flag and group membership through the port, then
 * publishes a runtime snapshot. Deleting from the device returns a failure in every case.
 * Migrating hands the game to the backup services for archive upload. An Exception thrown in any
 * branch becomes a failed Result instead of propagating.
 */
package com.caltania.winns.library

import com.caltania.winns.backup.WinNsBackupServices

import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupArchiveActionResult
import dev.obnofen.feature.gamedetail.GameDeleteMode

internal class DeleteGameAction(
    private val mode: GameDeleteMode,
    private val port: CaltaniaGameLibraryPort,
    private val gameId: GameId,
    private val backupServices: WinNsBackupServices?,
) {
    suspend operator fun invoke(): Result<String> {
        return try {
            when (mode) {
                GameDeleteMode.REMOVE_FROM_LIBRARY -> {
                    port.removeShortcutsForGame(gameId)
                    port.containerBindings.unbind(gameId)
                    port.setFavorite(gameId, false)
                    // Every group is rewritten without this game. A group that never held it keeps
                    // the same ids, so a group of [a, b] becomes [a] when b is removed and a group
                    // of [a] stays [a].
                    val nextGroups = port.loadGroups().map { group ->
                        group.copy(gameIds = group.gameIds - gameId)
                    }
                    port.saveGroups(nextGroups)
                    // The snapshot is published after the shortcut, binding, favorite and group
                    // updates, so it sees all of them.
                    port.publishRuntimeSnapshot()
                    Result.success("已从游戏列表中移除")
                }
                GameDeleteMode.DELETE_FROM_DEVICE ->
                    Result.failure(
                        IllegalStateException(
                            "暂不支持直接删除游戏目录。请仅移除列表条目，或使用云盘中带存档保护与完整校验的迁移流程。",
                        ),
                    )
                GameDeleteMode.MIGRATE_TO_CLOUD -> {
                    // A null service set means migration cannot start, and this branch fails
                    // without calling anything else.
                    val services = backupServices
                    if (services == null) {
                        Result.failure(IllegalStateException("云盘备份服务尚未就绪"))
                    } else {
                        when (services.requestGameArchiveUpload(gameId)) {
                            BackupArchiveActionResult.Acknowledged ->
                                Result.success("已创建上传并释放本机任务，云端备份验证通过后释放游戏本体，请在【云盘与备份】中查看进度")
                            is BackupArchiveActionResult.Rejected -> {
                                val preview = services.readGameArchiveMovePreview(gameId)
                                // The preview's reason is shown only when the preview reports the
                                // move as unavailable and the reason is not blank. Any other case
                                // falls back to the fixed generic message.
                                val reason = preview.reason?.takeIf { !preview.moveAvailable && it.isNotBlank() }
                                    ?: "暂时无法创建归档任务，请到【云盘与备份】查看账号和任务状态"
                                Result.failure(IllegalStateException("迁移至云盘失败：$reason"))
                            }
                        }
                    }
                }
            }
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
}
