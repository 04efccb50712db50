package com.caltania.winns.backup.archive

import dev.obnofen.data.baidu.BaiduRemoteFile
import java.io.File
import java.nio.channels.FileChannel
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Returns only after every worker finishes. The workers are children of coroutineScope, so an
 * exception thrown by one cancels the others and is rethrown here. With activeWorkers of zero, the
 * list is empty and the call returns at once.
 */
suspend fun CoroutineScope.runDownloadWorkers(
    activeWorkers: Int,
    isAborted: AtomicBoolean,
    chunkQueue: ConcurrentLinkedQueue<BaiduUserFileChunkPlan>,
    lastSpaceCheckNanos: AtomicLong,
    stagingRoot: File,
    downloader: WinNsBaiduFastDownloader,
    accountOpaqueId: String,
    currentCdnUri: AtomicReference<String>,
    totalFileSize: Long,
    fileChannel: FileChannel,
    journal: BaiduUserFileChunkJournal,
    overallDownloadedBytes: AtomicLong,
    onProgressUpdate: (downloadedBytes: Long, totalBytes: Long, speedBytesPerSecond: Long) -> Unit,
    overallTotalBytes: Long,
    failureException: AtomicReference<Exception?>,
    remoteFile: BaiduRemoteFile
): List<Unit> = coroutineScope {
    // Every worker gets the same queue, channel, journal and counters, so that state is shared
    // rather than split per worker.
    List(activeWorkers) { workerIndex ->
        async(Dispatchers.IO) {
            downloadWorker(
                isAborted = isAborted,
                chunkQueue = chunkQueue,
                lastSpaceCheckNanos = lastSpaceCheckNanos,
                stagingRoot = stagingRoot,
                downloader = downloader,
                accountOpaqueId = accountOpaqueId,
                currentCdnUri = currentCdnUri,
                totalFileSize = totalFileSize,
                fileChannel = fileChannel,
                journal = journal,
                overallDownloadedBytes = overallDownloadedBytes,
                onProgressUpdate = onProgressUpdate,
                overallTotalBytes = overallTotalBytes,
                failureException = failureException,
                remoteFile = remoteFile
            )
        }
    }.awaitAll()
}
