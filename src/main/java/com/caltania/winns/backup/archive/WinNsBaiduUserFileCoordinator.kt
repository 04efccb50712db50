/*
 * Lists a cloud-drive app directory for the user and runs one user-file task to completion.
 * executeTask reads the task's JSON descriptor and drives the stored transfer task through its
 * stages with the private command helper. It downloads into a per-task staging directory under the
 * managed cache, then places the files in a chosen or newly created container, writes a desktop
 * shortcut and binds the game to it. A download with no container chosen stops at a
 * user-confirmation wait, and a later run with installRequested set skips straight to the install.
 * Top-level helpers read the service origin from manifest meta-data, walk a remote tree
 * breadth-first, and format download speed and time left.
 */
package com.caltania.winns.backup.archive

import android.content.Context
import android.content.pm.PackageManager
import com.caltania.container.ContainerManager
import com.caltania.winns.archive.HandheldArchiveExtractor
import com.caltania.winns.archive.ExtractionStrategy
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import com.caltania.winns.storage.ManagedCacheStore
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.repository.RepositoryRead
import dev.obnofen.core.backup.task.TaskLiveTelemetry
import dev.obnofen.core.backup.task.TaskLiveTelemetryRegistry
import dev.obnofen.core.backup.task.TransferCommand
import dev.obnofen.core.backup.task.TransferStage
import dev.obnofen.core.backup.task.TransferTask
import dev.obnofen.core.backup.task.TransferTaskState
import dev.obnofen.core.backup.task.TransferTransition
import dev.obnofen.core.backup.task.TransferWaitReason
import dev.obnofen.core.domain.HandheldArchiveDetector
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.backup.BackupIssue
import java.io.File
import java.io.IOException
import java.net.URI
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import dev.obnofen.core.backup.provider.BaiduUserFileItem
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduAccessTokenLeaseProvider
import dev.obnofen.data.baidu.BaiduDriveClient
import dev.obnofen.data.baidu.BaiduRemoteEntry
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 百度网盘用户文件：列出网盘目录，供用户挑选要下载安装的文件。
 */
class WinNsBaiduUserFileCoordinator(
    appContext: Context?,
    internal val client: BaiduDriveClient,
    private val leaseProvider: BaiduAccessTokenLeaseProvider?,
    private val catalog: CatalogRepository?,
) {
    /**
     * Leaves the context and catalog null, so executeTask fails at its first step on an instance
     * built this way.
     */
    constructor(leaseProvider: BaiduAccessTokenLeaseProvider?, client: BaiduDriveClient) :
        this(null, client, leaseProvider, null)

    /**
     * Only the application context is kept, so a passed Activity is not retained by the
     * coordinator.
     */
    private val context: Context? = appContext?.applicationContext

    /**
     * 列出 [dir]（null 为应用根目录）下的条目：文件夹在前，其余按修改时间从新到旧，同时刻压缩包在前。
     */
    suspend fun listUserFiles(dir: String?): List<BaiduUserFileItem> {
        // One lease serves both the listing and the mapping, so every item carries the account of
        // the listing that produced it.
        val lease = acquireUserFileLease(leaseProvider)
        // A null dir becomes "", and slashes are trimmed from both ends, so "/Games/" is listed as
        // "Games"; the network call runs on the IO dispatcher.
        val entries = withContext(Dispatchers.IO) { client.listUserFiles(dir.orEmpty().trim('/'), lease) }
        return entries.map { entry -> entry.toUserFileItem(lease) }
            .sortedWith(
                ThenByArchiveComparator(
                    DirectoriesFirstComparator().thenByDescending { it.serverModifiedEpochMillis },
                ),
            )
    }

    /**
     * 执行百度网盘用户文件任务（描述文件为 filesDir/baidu_user_tasks/<taskId>.json）。未请求安装时，文件分片下载到
     * 任务暂存目录；未选容器时任务停在“等待用户确认”，界面显示「安装」。已选容器或请求安装后解压或复制到所选容器（-1
     * 为新建专属容器），在容器桌面建立快捷方式并写入启动绑定，任务完成。
     */
    suspend fun executeTask(taskId: String, service: GameArchiveTransferService): GameArchiveTaskExecutionResult {
        // Throws IllegalArgumentException when the coordinator has no context.
        val context = requireNotNull(context) { "百度网盘用户文件任务缺少应用上下文" }
        val id = TransferTaskId(taskId)
        val descriptorFile = File(File(context.filesDir, "baidu_user_tasks"), "$taskId.json")
        // A finished task deletes its descriptor at the end of this method, so running it again is
        // rejected as stale here.
        if (!descriptorFile.isFile) return GameArchiveTaskExecutionResult.Rejected(id, BackupIssue.STALE_TASK)
        val json = withContext(Dispatchers.IO) { JSONObject(descriptorFile.readText()) }
        // The managed cache's task root: the storage prompt and Settings see the download there,
        // and once installed it counts as installer residue the user may clean.
        val stagingRoot = File(context.cacheDir, "baidu_user_downloads/tasks/${sha256(taskId)}")
        val payload = File(stagingRoot, "payload")
        val cache = ManagedCacheStore(context)
        // Anything other than Found, such as a missing task, gives null, and the waiting check
        // below is then false.
        val task = (service.backupServices.tasks.read(id) as? RepositoryRead.Found<TransferTask>)?.value
        // An absent installRequested key reads as false, so a task's first run downloads.
        if (!json.optBoolean("installRequested")) {
            // A download that already waits for the user's install choice has nothing left to do.
            if ((task?.state as? TransferTaskState.Waiting)?.reason == TransferWaitReason.USER_CONFIRMATION) {
                return GameArchiveTaskExecutionResult.Succeeded(id)
            }
            // Each call applies one revision. The loop stops once neither Start nor Advance is
            // accepted, or once the task is active at TRANSFERRING or later, so a resumed task is
            // not pushed past it.
            while (service.command(id, TransferCommand.Start, TransferCommand.Advance, stopAt = TransferStage.TRANSFERRING)) Unit
            withContext(Dispatchers.IO) { stagingRoot.mkdirs() }
            // The registration is closed by use even when the download throws, and that exception
            // leaves executeTask.
            cache.registerTask(taskId, stagingRoot.toPath()).use { downloadTask(id, json, stagingRoot, payload, service) }
            // A container chosen with the download (-1: a new dedicated one) installs right away;
            // without one the task waits for the user to pick it before its commit, so it can
            // still be cancelled and deleted from its row.
            val containerChosen = json.has("targetContainerId")
            // With a chosen container the task advances as far as COMMITTING; without one it stops
            // at VERIFYING.
            while (service.command(id, TransferCommand.Advance, stopAt = if (containerChosen) TransferStage.COMMITTING else TransferStage.VERIFYING)) Unit
            if (!containerChosen) {
                service.command(id, TransferCommand.Wait(TransferWaitReason.USER_CONFIRMATION))
                return GameArchiveTaskExecutionResult.Succeeded(id)
            }
        }
        // Reached both from a waiting task and straight after a download. If the task does not
        // accept Resume, nothing is applied and the false result is ignored.
        service.command(id, TransferCommand.Resume)
        cache.registerTask(taskId, stagingRoot.toPath()).use {
            // The title the container picker showed, unless the user gave another.
            val title = json.optString("customGameTitle").ifBlank { json.userFileItem().getDeducedGameTitle() }
            installTask(id, json, title, payload, context)
            // Only reached when installTask returns without throwing.
            cache.markInstalled(taskId, stagingRoot.toPath(), title)
        }
        // One Advance after the install completes the task. The descriptor and live telemetry are
        // removed after it.
        service.command(id, TransferCommand.Advance)
        withContext(Dispatchers.IO) { descriptorFile.delete() }
        TaskLiveTelemetryRegistry.remove(id)
        return GameArchiveTaskExecutionResult.Succeeded(id)
    }

    private suspend fun downloadTask(
        id: TransferTaskId,
        json: JSONObject,
        stagingRoot: File,
        payload: File,
        service: GameArchiveTransferService,
    ) {
        val lease = acquireUserFileLease(leaseProvider)
        // getLong and getString throw JSONException when fileId, relativePath or fileName is
        // missing.
        val item = json.userFileItem()
        // Each remote file with the path it takes under the payload directory.
        val files = withContext(Dispatchers.IO) {
            if (item.isDirectory) {
                // Paths are made relative to the chosen folder: with item path "Games/Foo", the
                // entry "Games/Foo/data/a.bin" lands at payload/data/a.bin. requireNotNull throws
                // when an entry cannot be resolved.
                filesToDownload(item, lease).map { (entry, relativePath) ->
                    requireNotNull(remoteDirectoryEntryFile(entry, relativePath, lease)) to
                        relativePath.removePrefix(item.relativePath).trimStart('/')
                }
            } else {
                listOf(requireNotNull(remoteFile(item, lease)) to item.fileName)
            }
        }
        // The sum over every file gives the overall size, which the progress callbacks and the
        // downloader share.
        val totalBytes = files.sumOf { it.first.sizeBytes }
        val report: (String, Float, Long, Long) -> Unit = { message, fraction, current, total ->
            TaskLiveTelemetryRegistry.update(
                id,
                TaskLiveTelemetry(TransferStage.TRANSFERRING, message, fraction, current, total),
            )
        }
        // Each progress object gets three fresh LongRefs, so its state starts at zero for every
        // download.
        val stage: (Long, Long) -> Unit = if (item.isDirectory) {
            DirectoryDownloadProgress(totalBytes, report, Ref.LongRef(), Ref.LongRef(), Ref.LongRef())
        } else {
            FileDownloadProgress(totalBytes, report, Ref.LongRef(), Ref.LongRef(), Ref.LongRef())
        }
        // Starts at 0, so the first callback always stores a checkpoint.
        val lastStored = Ref.LongRef()
        val downloaded = AtomicLong(0L)
        val downloader = WinNsBaiduFastDownloader(
            client,
            leaseProvider,
            AtomicReference(lease),
            serviceOrigin = serviceOrigin(service),
        )
        files.forEach { (remote, relativePath) ->
            if (remote.sizeBytes <= 0L) {
                withContext(Dispatchers.IO) { File(payload, relativePath).apply { parentFile?.mkdirs() }.writeBytes(ByteArray(0)) }
                return@forEach
            }
            downloader.download(remote, stagingRoot, File(payload, relativePath), id.value, { current, total ->
                stage(current, total)
                // The stored checkpoint follows at most once a second.
                val now = System.currentTimeMillis()
                if (now - lastStored.element >= 1_000L) {
                    lastStored.element = now
                    // Maps download progress into 0.03..0.70, for example 50 of 100 bytes gives
                    // 0.03 + 0.67 * 0.5 = 0.365. The total is clamped to at least 1 so a zero
                    // total cannot divide by zero.
                    updateTaskProgress(service, id, 0.03f + 0.67f * current / total.coerceAtLeast(1L), current, total)
                }
            }, downloaded, totalBytes)
        }
    }

    private suspend fun installTask(id: TransferTaskId, json: JSONObject, title: String, payload: File, context: Context) {
        // Read before anything is moved, so a descriptor without gameId fails before the container
        // is touched.
        val gameId = json.getString("gameId")
        // Install progress starts at 0.72, just above the 0.70 ceiling of the download.
        TaskLiveTelemetryRegistry.update(id, TaskLiveTelemetry(TransferStage.COMMITTING, "正在安装: $title", 0.72f))
        val manager = ContainerManager(context)
        // optInt defaults to -1, so an absent key and an explicit -1 both create a new container.
        // A null container from either branch throws IOException.
        val container = if (json.optInt("targetContainerId", -1) != -1) {
            manager.getContainerById(json.getInt("targetContainerId"))
        } else {
            // Suspends until the creation callback resumes the continuation.
            suspendCancellableCoroutine { continuation ->
                manager.createContainerAsync(JSONObject().put("name", title), CreateDedicatedContainerCallback(continuation))
            }
        } ?: throw IOException("安装容器不存在或创建失败")
        // Strips characters Windows forbids in names, so "Foo: Bar?" becomes "Foo Bar", and a name
        // left blank becomes "Game".
        val safeName = title.replace(Regex("""[\\/:*?"<>|]"""), "").trim().ifBlank { "Game" }
        val gameRoot = File(container.rootDir, ".wine/drive_c/Games/$safeName")
        withContext(Dispatchers.IO) {
            gameRoot.mkdirs()
            val archives = HandheldArchiveDetector.scanDirectory(payload)
            if (archives.isEmpty()) {
                // Plain files are moved as they are.
                payload.listFiles().orEmpty().forEach { child ->
                    val target = File(gameRoot, child.name)
                    // renameTo can fail between filesystems, such as between the cache and a
                    // container, so the child is then copied and the source deleted.
                    if (!child.renameTo(target)) {
                        child.copyRecursively(target, overwrite = true)
                        child.deleteRecursively()
                    }
                }
            } else {
                // Every archive group extracts into the same game root. Reported progress runs
                // from 0.72 to 0.97, with percent clamped to 0..1.
                archives.forEach { group ->
                    val extracted = HandheldArchiveExtractor(group, gameRoot, ExtractionStrategy.PRESERVE_ALL, context) { progress ->
                        TaskLiveTelemetryRegistry.update(
                            id,
                            TaskLiveTelemetry(
                                TransferStage.COMMITTING,
                                "正在解压: ${progress.currentFileName}",
                                0.72f + 0.25f * progress.percent.coerceIn(0f, 1f),
                                progress.extractedBytes,
                                progress.totalArchiveBytes,
                            ),
                        )
                    }.extract()
                    // A failed group stops the install with its base name, and later groups are
                    // not extracted.
                    if (!extracted) throw IOException("解压失败: ${group.baseName}")
                }
            }
        }
        // Searched after the files are placed. Without an executable no shortcut is written and no
        // binding is made.
        val mainExe = HandheldGameFolderScanner.findMainExeInFolder(gameRoot)
            ?: throw IOException("未在游戏目录中找到可执行文件")
        val shortcut = withContext(Dispatchers.IO) {
            val desktopDir = File(container.userDir, "Desktop").apply { mkdirs() }
            // writeText replaces an existing shortcut that has the same sanitized name.
            File(desktopDir, "$safeName.desktop").apply {
                writeText(
                    buildString {
                        append("[Desktop Entry]\n")
                        append("Name=$title\n")
                        // Launches through start.exe with the executable's DOS path in quotes.
                        append("Exec=env WINEPREFIX=\"/home/xuser/.wine\" wine start.exe \"${HandheldGameFolderScanner.toDosPath(mainExe)}\"\n")
                        append("Type=Application\n")
                        append("StartupNotify=true\n")
                        append("StartupWMClass=${mainExe.name}\n")
                        append("\n")
                        append("[Extra Data]\n")
                        // The same game id is written under two keys.
                        append("canonicalGameId=$gameId\n")
                        append("winnsCanonicalGameId=$gameId\n")
                    },
                )
            }
        }
        // The binding key joins the container id and the shortcut file name, for example
        // "shortcut:7:Foo.desktop".
        CaltaniaGameContainerBindingPort(context).bind(GameId(gameId), "shortcut:${container.id}:${shortcut.name}", container.id)
    }

    /**
     * optLong gives 0 when sizeBytes or serverModified is absent.
     */
    private fun JSONObject.userFileItem() = BaiduUserFileItem(
        fileId = getLong("fileId"),
        relativePath = getString("relativePath"),
        fileName = getString("fileName"),
        sizeBytes = optLong("sizeBytes"),
        isDirectory = optBoolean("isDirectory"),
        serverModifiedEpochMillis = optLong("serverModified"),
    )

    // Applies the first of the commands the stored task accepts (one revision) and reports whether
    // one was; with stopAt, nothing is applied once the task is active at that stage or later.
    private suspend fun GameArchiveTransferService.command(
        id: TransferTaskId,
        vararg commands: TransferCommand,
        stopAt: TransferStage? = null,
    ): Boolean {
        // Set inside the repository update lambda and read after that call returns.
        var accepted = false
        updateTaskInRepository(id) { task ->
            val stage = (task.state as? TransferTaskState.Active)?.stage
            // Returning the stored task unchanged leaves accepted false, which ends the caller's
            // loops.
            if (stopAt != null && stage != null && stage >= stopAt) return@updateTaskInRepository task
            // Commands are tried in order. The timestamp is never earlier than the task's stored
            // updatedAt, so revisions do not go back in time.
            commands.firstNotNullOfOrNull { command ->
                (task.apply(command, maxOf(System.currentTimeMillis(), task.updatedAtEpochMillis)) as? TransferTransition.Accepted)?.task
            }?.also { accepted = true } ?: task
        }
        return accepted
    }

    private fun BaiduRemoteEntry.toUserFileItem(lease: BaiduAccessTokenLease): BaiduUserFileItem {
        // The file name is the last path segment, so "Games/Foo.zip" gives "Foo.zip".
        val relativePath = client.relativePath(applicationPath)
        return BaiduUserFileItem(
            fileId = fileId,
            relativePath = relativePath,
            fileName = relativePath.substringAfterLast('/'),
            sizeBytes = sizeBytes,
            isDirectory = directory,
            serverModifiedEpochMillis = modifiedAtEpochMillis,
            accountOpaqueId = lease.accountOpaqueId,
            providerContentTag = providerContentTag,
        )
    }
}

private const val SERVICE_ORIGIN_META_DATA = "com.aijiku.winns.BAIDU_SERVICE_ORIGIN"

// The Baidu service origin setting (manifest meta-data), read here and by WinNsBackupServices for
// the Baidu transport; absent means the hosts the requests name.
internal fun serviceOrigin(context: Context): URI? = runCatching {
    // runCatching turns any failure, including a malformed URI, into null, and a blank value also
    // gives null.
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString(SERVICE_ORIGIN_META_DATA)?.takeIf { it.isNotBlank() }?.let(::URI)
}.getOrNull()

/**
 * 递归列出 [path] 下的全部文件（不含文件夹），每项带相对路径，按相对路径排序。
 */
internal suspend fun listAllRemoteFilesRecursively(
    client: BaiduDriveClient,
    path: String,
    lease: BaiduAccessTokenLease,
): List<Pair<BaiduRemoteEntry, String>> {
    val files = ArrayList<Pair<BaiduRemoteEntry, String>>()
    // A FIFO queue makes the walk breadth-first. Each directory's relative path is queued and
    // later listed by that path.
    val pending = ArrayDeque(listOf(path))
    while (pending.isNotEmpty()) {
        val directory = pending.removeFirst()
        // One listing call per directory, each on the IO dispatcher.
        withContext(Dispatchers.IO) { client.listUserFiles(directory, lease) }.forEach { entry ->
            val relativePath = client.relativePath(entry.applicationPath)
            if (entry.directory) pending.addLast(relativePath) else files += entry to relativePath
        }
    }
    return files.sortedWith(SortedByPairSecondComparator())
}

/**
 * 按采样计算平滑下载速度与剩余时间，如 "12.5 MB/s  剩余 01:20"。两次采样间隔不足 500 毫秒时沿用上次速度。
 */
internal fun formatSpeedAndEta(
    lastSampleTime: Ref.LongRef,
    lastSampleBytes: Ref.LongRef,
    smoothedSpeed: Ref.LongRef,
    curBytes: Long,
    totalBytes: Long,
): String {
    val now = System.currentTimeMillis()
    // The first call only records a baseline, so speed stays 0 and the calculating text shows
    // until a sample at least 500 ms later.
    if (lastSampleTime.element == 0L) {
        lastSampleTime.element = now
        lastSampleBytes.element = curBytes
    } else if (now - lastSampleTime.element >= 500L) {
        // Bytes per second since the last sample; a falling byte count is clamped to 0.
        val instant = (curBytes - lastSampleBytes.element).coerceAtLeast(0L) * 1000L / (now - lastSampleTime.element)
        smoothedSpeed.element =
            if (smoothedSpeed.element == 0L) instant else (smoothedSpeed.element * 7L + instant * 3L) / 10L
        lastSampleTime.element = now
        lastSampleBytes.element = curBytes
    }
    val speed = smoothedSpeed.element
    if (speed <= 0L) return "正在计算速度..."
    // Whole seconds by integer division: 80,000,000 bytes left at 1,000,000 B/s gives 80 s, shown
    // as "01:20", and 3,725 s is shown as "1:02:05".
    val etaSeconds = (totalBytes - curBytes).coerceAtLeast(0L) / speed
    val eta = if (etaSeconds >= 3600L) {
        String.format(java.util.Locale.ROOT, "%d:%02d:%02d", etaSeconds / 3600L, etaSeconds / 60L % 60L, etaSeconds % 60L)
    } else {
        String.format(java.util.Locale.ROOT, "%02d:%02d", etaSeconds / 60L, etaSeconds % 60L)
    }
    return "${BaiduUserFileItem.formatByteSize(speed)}/s  剩余 $eta"
}
