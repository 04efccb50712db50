package com.caltania.winns.backup

import android.content.Context
import com.caltania.winns.backup.archive.GameArchiveLocalRelease
import com.caltania.winns.backup.archive.GameArchiveTaskController
import com.caltania.winns.backup.archive.GameArchiveTransferService
import com.caltania.winns.backup.archive.WinNsBaiduGameArchiveCoordinator
import com.caltania.winns.runtime.RuntimeEngine
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.backup.repository.RecordExpectation
import dev.obnofen.core.backup.task.TransferCheckpoint
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskKind
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.model.GameId
import dev.obnofen.data.backup.FileBackupRepositories
import dev.obnofen.data.backup.FileGameArtworkStore
import dev.obnofen.feature.backup.BackupIssue
import dev.obnofen.feature.backup.BackupServices
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

class WinNsBackupServices(
    private val catalog: CatalogRepository,
    private val runtime: RuntimeEngine,
    private val appContext: Context
) : BackupServices {

    private val scopeBundles = LinkedHashMap<AccountBoundArchiveScopeKey, ArchiveScopeBundle>()

    // Queues a Baidu user file for restore: writes a JSON descriptor next to the task and stores a queued task record.
    private suspend fun enqueueBaiduUserFileTaskLocked(
        file: BaiduUserFileItem,
        targetContainerId: Int?,
        customGameId: String?,
        customGameTitle: String?
    ): TransferTaskId = withContext(Dispatchers.IO) {
        // Membership is checked before anything is written, so a refused request leaves no
        // descriptor file or task record behind; error() throws with a user-facing message.
        val membershipIssue = membershipIssue()
        if (membershipIssue != null) {
            val msg = when (membershipIssue) {
                BackupIssue.MEMBERSHIP_REQUIRED -> "云盘与备份需要有效会员，请前往会员中心"
                BackupIssue.WINNS_LOGIN_REQUIRED -> "请先登录 winNS"
                else -> "暂时无法确认会员权益，请联网后重试；已有进度保留"
            }
            error(msg)
        }
        // Id looks like "baidu-user-<millis>-<1000..9999>"; it also names the descriptor file and
        // the "restore-" key below.
        val taskId = "baidu-user-${System.currentTimeMillis()}-${(1000..9999).random()}"

        val gameId = if (!customGameId.isNullOrBlank()) {
            customGameId
        } else {
            val parsedTitle = file.deducedGameTitle
            // A catalog failure becomes an empty list, which sends the id to the slug fallback;
            // only the first 200 entries are searched.
            val firstPage = runCatching { catalog.getCatalogPage(1, 200) }
            val catalogEntries = firstPage.getOrNull()?.entries ?: emptyList()
            
            // Matching tries the deduced title first, then the file name, then the relative path.
            val matchedCatalog = HandheldGameFolderScanner.matchCatalogEntry(parsedTitle, catalogEntries)
                ?: HandheldGameFolderScanner.matchCatalogEntry(file.fileName, catalogEntries)
                ?: HandheldGameFolderScanner.matchCatalogEntry(file.relativePath, catalogEntries)

            if (matchedCatalog != null) {
                matchedCatalog.gameId
            } else {
                // "Foo: Bar II" becomes "foo.bar.ii"; a title with no ASCII letters or digits
                // slugs to empty and falls back to "winns.game.local.game".
                val slug = parsedTitle.lowercase().replace(Regex("[^a-z0-9]+"), ".").trim('.')
                if (slug.isNotBlank()) "winns.game.local.$slug" else "winns.game.local.game"
            }
        }

        val dir = File(appContext.filesDir, "baidu_user_tasks")
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val descFile = File(dir, "$taskId.json")
        
        val json = JSONObject().apply {
            put("fileId", file.fileId)
            put("relativePath", file.relativePath)
            put("fileName", file.fileName)
            put("sizeBytes", file.sizeBytes)
            put("isDirectory", file.isDirectory)
            put("serverModified", file.serverModifiedEpochMillis)
            // Optional fields are left out entirely rather than written as null.
            targetContainerId?.let { put("targetContainerId", it) }
            if (!customGameId.isNullOrBlank()) put("customGameId", customGameId)
            if (!customGameTitle.isNullOrBlank()) put("customGameTitle", customGameTitle)
            put("gameId", gameId)
        }
        // The descriptor is written before the task record exists, so a queued task always has its
        // file.
        descFile.writeText(json.toString())

        val now = System.currentTimeMillis()
        val task = TransferTask(
            1,
            TransferTaskId(taskId),
            TransferTaskKind.GAME_ARCHIVE_RESTORE,
            GameId(gameId),
            "restore-$taskId",
            Sha256Digest.EMPTY_CONTENT,
            Sha256Digest.EMPTY_CONTENT,
            TransferTaskState.Queued,
            TransferCheckpoint(
                0L,
                0L,
                if (file.sizeBytes > 0) file.sizeBytes else 0L
            ),
            0,
            0L,
            now,
            now,
            null
        )
        // Absent makes the store refuse an id that already has a record; the record must exist
        // before the service is woken.
        tasks.store(task, RecordExpectation.Absent)
        GameArchiveTransferService.enqueue(appContext, TransferTaskId(taskId))
        TransferTaskId(taskId)
    }

    /**
     * One bundle per scope, built under the map's lock; if the root cannot be opened, getOrPut
     * stores nothing, so the next call tries again.
     */
    private fun scopeBundle(scope: AccountBoundArchiveScopeKey): ArchiveScopeBundle =
        synchronized(scopeBundles) {
            scopeBundles.getOrPut(scope) {
                val root = getArchiveScopeStore().openScopeRoot(scope)
                    ?: error("Account-bound archive scope storage is unavailable")
                val repositories = FileBackupRepositories(root.resolve("repository"))
                val artworkStore = FileGameArtworkStore(root.resolve("artwork"))
                val coordinator = WinNsBaiduGameArchiveCoordinator(
                    appContext,
                    catalog,
                    runtime,
                    repositories,
                    artworkStore,
                    repositories,
                    root,
                )
                val localRelease = GameArchiveLocalRelease.forApplication(
                    root,
                    appContext,
                    catalog,
                    runtime,
                )
                ArchiveScopeBundle(
                    repositories,
                    coordinator,
                    GameArchiveTaskController(repositories),
                    localRelease,
                )
            }
        }
}
