/*
 * Guards deletion of cloud data. One function re-reads the remote archive catalog to confirm a
 * game's record before it is removed. Another decides whether a selected user file overlaps any
 * active or recorded transfer source. A failed scan, a quarantined task or an unreadable task file
 * all count as conflicts, so deletion is refused rather than risked.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderArchiveScope
import dev.obnofen.core.backup.provider.ProviderRequestContext
import dev.obnofen.core.backup.provider.ProviderRequestId
import dev.obnofen.core.backup.repository.RepositoryScanResult
import dev.obnofen.core.backup.repository.TransferTaskRepository
import dev.obnofen.core.model.GameId
import dev.obnofen.data.transfer.GameArchiveCatalogReadResult
import dev.obnofen.data.transfer.GameArchiveCatalogReader
import dev.obnofen.data.transfer.ValidatedRemoteGameArchiveCard
import java.io.File
import java.util.UUID
import org.json.JSONObject

internal suspend fun readCloudRecordForRemoval(
    provider: GameArchiveProviderPort,
    scope: ProviderArchiveScope,
    gameId: GameId,
    backupId: BackupId
): ValidatedRemoteGameArchiveCard? {
    // A fresh random id gives each catalog read its own request id and label.
    val operationId = UUID.randomUUID().toString()
    val result = GameArchiveCatalogReader(provider).read(
        ProviderRequestContext(ProviderRequestId("remove-record-$operationId"), "remove-record-$operationId"),
        scope
    )
    // A result other than Completed, or a catalog for a different scope, yields null instead of a
    // record.
    val completed = result as? GameArchiveCatalogReadResult.Completed ?: return null
    if (completed.scope != scope) return null
    // The game must appear exactly once and its latest backup must be the expected one.
    val match = completed.games.singleOrNull { it.index.gameId == gameId }
    return match?.takeIf { it.index.latestObserved.backupId == backupId }
}

internal suspend fun hasBaiduUserFileDeletionConflict(
    tasks: TransferTaskRepository,
    taskDirectory: File,
    selected: BaiduUserFileItem
): Boolean {
    if (BaiduUserFileActiveSources.conflicts(selected)) return true
    // A task list that cannot be fully checked blocks deletion.
    val scan = tasks.scan(false) as? RepositoryScanResult.Completed ?: return true
    if (scan.scan.quarantined.isNotEmpty()) return true
    scan.scan.records.filter { it.taskId.value.startsWith("baidu-user-") }.forEach { task ->
        // An unreadable or invalid task description counts as a conflict.
        val source = runCatching {
            val file = File(taskDirectory, "${task.taskId.value}.json")
            // Task files must be 1 byte to 128 KiB; a missing file reports length 0, fails here
            // and counts as a conflict.
            require(file.length() in 1L..128L * 1024L)
            val json = JSONObject(file.readText())
            val path = json.getString("relativePath")
            require(path.isNotBlank() && !path.startsWith('/'))
            require(path.split('/').none { it.isBlank() || it == "." || it == ".." })
            path to json.getBoolean("isDirectory")
        }.getOrNull() ?: return true
        // A file source uses its parent directory: "saves/a.sav" gives "saves", while "a.sav"
        // gives "", which overlaps every path.
        val sourceDirectory = if (source.second) source.first else source.first.substringBeforeLast('/', "")
        if (baiduDeletionPathsOverlap(selected.relativePath, sourceDirectory)) return true
    }
    return false
}

/**
 * The paths overlap if either equals the other or lies under it; the trailing slash keeps "save"
 * from matching "saves/x".
 */
internal fun baiduDeletionPathsOverlap(selected: String, sourceDirectory: String): Boolean =
    sourceDirectory.isEmpty() || selected == sourceDirectory ||
        selected.startsWith("$sourceDirectory/") || sourceDirectory.startsWith("$selected/")
