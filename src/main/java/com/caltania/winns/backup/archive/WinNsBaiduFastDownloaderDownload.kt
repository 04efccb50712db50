package com.caltania.winns.backup.archive

import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.data.baidu.BaiduRemoteFile
import java.io.File
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.coroutineScope
import kotlin.io.use
import kotlin.math.min

/** 百度网盘快速下载器 */
class WinNsBaiduFastDownloader {

    internal suspend fun download(
        remoteFile: BaiduRemoteFile,
        stagingRoot: File,
        targetFile: File,
        taskScopeId: String,
        onProgressUpdate: suspend (Long, Long) -> Unit,
        overallDownloadedBytes: AtomicLong,
        overallTotalBytes: Long,
    ): Boolean = coroutineScope {
        val totalFileSize = remoteFile.sizeBytes
        check(totalFileSize > 0) { "文件大小异常: $totalFileSize" }
        val initialLease = acquireUserFileLease(leaseProvider, currentLeaseRef.get()?.accountOpaqueId)
        currentLeaseRef.set(initialLease)
        val accountOpaqueId = initialLease.accountOpaqueId
        if (taskScopeId.isBlank()) throw IOException("缺少下载任务身份")
        val payload = File(stagingRoot, "payload").canonicalFile
        // The payload directory must be a direct child of the staging root, and neither it nor the
        // target may be a symlink. The appended separator keeps a sibling such as "payload2" from
        // passing the prefix test.
        if (payload.parentFile != stagingRoot.canonicalFile ||
            Files.isSymbolicLink(File(stagingRoot, "payload").toPath()) ||
            Files.isSymbolicLink(targetFile.toPath()) ||
            !targetFile.canonicalPath.startsWith(payload.path + File.separator)
        ) throw IOException("下载目标不在任务专属暂存目录")
        if (targetFile.parentFile?.isDirectory != true && targetFile.parentFile?.mkdirs() != true) {
            throw IOException("无法创建任务暂存目录")
        }

        // A 600 MiB file gets 16 MiB chunks, giving 38 chunks with the last one 8 MiB. No branch
        // exceeds 16 MiB, so the toInt below cannot overflow.
        val effectiveChunkSize = when {
            totalFileSize >= 500 * 1024 * 1024 -> 16L * 1024 * 1024
            totalFileSize >= 50 * 1024 * 1024 -> 8L * 1024 * 1024
            else -> min(chunkSize, 4L * 1024 * 1024)
        }
        val identity = downloadIdentity(taskScopeId, accountOpaqueId, remoteFile)

        // No TRUNCATE_EXISTING, so bytes from an earlier attempt stay in place for the journal to
        // resume from.
        val channel = FileChannel.open(
            targetFile.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        )
        try {
            BaiduUserFileChunkJournal.open(
                journalRoot = stagingRoot,
                targetFile = targetFile,
                channel = channel,
                identity = identity,
                totalBytes = totalFileSize,
                chunkSize = effectiveChunkSize,
            ).use { journal ->
                val verifiedBytes = journal.verifiedBytes()
                // Space is required only for the part not yet verified.
                TaskStorageSpace.requireAvailable(
                    stagingRoot.toPath(),
                    (totalFileSize - verifiedBytes).coerceAtLeast(0L),
                    StorageSpacePhase.DOWNLOAD,
                )
                val chunkBytesDownloaded = AtomicLong(0L)
                if (verifiedBytes > 0L) {
                    // Resumed bytes are added to overall progress once, before any worker reports.
                    val total = overallDownloadedBytes.addAndGet(verifiedBytes)
                    onProgressUpdate(total, overallTotalBytes)
                }
                // Queue only the chunks the journal has not verified yet; index ends as the total chunk count.
                val chunks = ConcurrentLinkedQueue<Chunk>()
                var index = 0
                var offset = 0L
                val completedSnapshot = journal.completedIndices
                while (offset < totalFileSize) {
                    val payloadLength = min(effectiveChunkSize, totalFileSize - offset).toInt()
                    if (index !in completedSnapshot) chunks.add(Chunk(index, offset, payloadLength))
                    offset += payloadLength
                    index += 1
                }
                if (chunks.isNotEmpty()) {
                    var downloadUrl = resolveCdnUri(remoteFile, initialLease)
                    val urlRef = AtomicReference(downloadUrl)
                    // At least one worker runs, and never more workers than queued chunks.
                    val workers = min(concurrency.coerceAtLeast(1), chunks.size)
                    val failure = AtomicReference<Throwable?>(null)
                    val stopFlag = AtomicBoolean(false)
                    coroutineScope {
                        downloadWorker(
                            workers, stopFlag, chunks, chunkBytesDownloaded, stagingRoot,
                            this@WinNsBaiduFastDownloader, accountOpaqueId, urlRef, totalFileSize,
                            channel, journal, overallDownloadedBytes,
                            onProgressUpdate, overallTotalBytes, failure, remoteFile,
                        )
                    }
                    // The first failure recorded by a worker is rethrown only after all workers
                    // have finished.
                    failure.get()?.let { throw it }
                }
                // Every chunk index from 0 to index-1 must be journaled as complete. The file
                // length must equal the remote size exactly, because the channel is opened without
                // truncation and an older, longer file would otherwise pass.
                if (journal.completedIndices.size != index || channel.size() != totalFileSize) {
                    throw IOException("下载分片未完整校验")
                }
                // Data is flushed before hashing. MD5 is checked only when the remote file
                // supplies one, and a mismatch invalidates the journal before throwing.
                channel.force(false)
                remoteFile.md5?.let { expectedMd5 ->
                    if (!digestFile(targetFile, "MD5").equals(expectedMd5, ignoreCase = true)) {
                        journal.invalidate()
                        throw IOException("下载文件 MD5 校验失败")
                    }
                }
            }
        } finally {
            channel.close()
        }
        true
    }
}
