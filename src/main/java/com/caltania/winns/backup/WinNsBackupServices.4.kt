package com.caltania.winns.backup

import android.content.Context
import com.caltania.winns.backup.archive.GameArchiveTransferService
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.repository.RepositoryWrite
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.feature.backup.BackupServices
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WinNsBackupServices(
    private val catalog: CatalogRepository,
    private val appContext: Context,
) : BackupServices {

    override suspend fun installDownloadedTask(
        taskId: String,
        targetContainerId: Int?,
    ):Result<String> = withContext(Dispatchers.IO) {
        val tasksDir = File(appContext.filesDir, "baidu_user_tasks")
        val descFile = File(tasksDir, "$taskId.json")
        if (!descFile.exists()) {
            return@withContext Result.failure(
                IllegalStateException("任务描述文件不存在或已清理"),
            )
        }

        // Malformed JSON throws here and is not turned into a failed Result.
        val json = JSONObject(descFile.readText())
        // A null target leaves any targetContainerId already in the file unchanged.
        if (targetContainerId != null) {
            json.put("targetContainerId", targetContainerId)
        }
        json.put("installRequested", true)
        descFile.writeText(json.toString())

        // Move the task to COMMITTING, retrying on revision conflicts up to 5 times.
        var attempt = 0
        while (attempt < 5) {
            val read = getTasks().read(taskId)
            // A task that is not found still uses up one of the five attempts.
            if (read is RepositoryRead.Found) {
                val current = read.value
                val task = current.copy(
                    state = TransferTaskState.Active(TransferStage.COMMITTING),
                    revision = current.revision + 1L,
                    updatedAt = System.currentTimeMillis(),
                )
                // The write succeeds only if the stored revision still equals the one just read. A
                // conflict means another writer got in first, so the loop reads again; any other
                // result ends the loop.
                val persisted = getTasks().store(task, RecordExpectation.Revision(current.revision))
                if (persisted !is RepositoryWrite.Conflict) break
            }
            attempt++
        }

        GameArchiveTransferService.enqueue(appContext, taskId)
        Result.success("STARTED")
    }

    override suspend fun searchCatalogGames(query: String) = withContext(Dispatchers.IO) {
        // Any failure yields an empty list. Only the first 30 matches are returned.
        runCatching {
            catalog.getCatalogPage(
                page = 1,
                pageSize = 30,
                source = null,
                query = query.trim(),
                tags = null,
            ).entries
        }.getOrDefault(emptyList())
    }
}
