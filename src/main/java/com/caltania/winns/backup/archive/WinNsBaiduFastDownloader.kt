/*
 * Downloads one remote drive file into a task's staging payload directory by splitting it into
 * byte ranges that are fetched concurrently with HTTP Range requests. download checks the paths,
 * opens the target channel and a chunk journal, and queues the chunks the journal has not
 * verified. runDownloadWorkers then starts downloadWorker coroutines that poll the shared queue,
 * write each range at its offset through downloadChunk, and record its SHA-256 in the journal.
 * Workers share the current CDN URI, currentLeaseRef and refreshMutex, and a worker whose range
 * fails re-resolves the URI under the mutex. After the workers end, download checks that every
 * chunk is recorded and the size matches, forces the data to disk, and compares the whole-file MD5
 * when the remote file carries one.
 */
package com.caltania.winns.backup.archive

import com.caltania.winns.storage.StorageSpacePhase
import com.caltania.winns.storage.TaskStorageSpace
import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduAccessTokenLeaseProvider
import dev.obnofen.data.baidu.BaiduDriveClient
import dev.obnofen.data.baidu.BaiduFailureCode
import dev.obnofen.data.baidu.BaiduProviderException
import dev.obnofen.data.baidu.BaiduRemoteFile
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlin.io.use
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.withContext


/**
 * 百度网盘分片下载器：按 Range 请求从百度 CDN 分片下载文件。
 */
internal class WinNsBaiduFastDownloader(
    private val client: BaiduDriveClient,
    private val leaseProvider: BaiduAccessTokenLeaseProvider?,
    internal val currentLeaseRef: AtomicReference<BaiduAccessTokenLease?>,
    private val concurrency: Int = 12, 
    private val chunkSize: Long = 16 * 1024 * 1024L,
    // Same setting as HttpUrlConnectionBaiduTransport's serviceOrigin: when set, every request keeps
    // its path and query but is sent to this origin.
    private val serviceOrigin: URI? = null,
) {
    /**
     * Serializes CDN URI refreshes between worker coroutines, so only one worker re-resolves a
     * stale link while the others wait and then see the new URI.
     */
    internal val refreshMutex = Mutex()

    /**
     * Returns true only on success; every failure, including a worker's first recorded error, is
     * thrown instead.
     */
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
        // A zero or negative size is rejected before any lease is acquired or any file is touched.
        check(totalFileSize > 0) { "文件大小异常: $totalFileSize" }
        // The previous lease's account is passed as the expected account, so a provider that
        // switches accounts fails with ACCOUNT_MISMATCH; with no previous lease, any account is
        // accepted.
        val initialLease = acquireUserFileLease(leaseProvider, currentLeaseRef.get()?.accountOpaqueId)
        currentLeaseRef.set(initialLease)
        val accountOpaqueId = initialLease.accountOpaqueId
        if (taskScopeId.isBlank()) throw IOException("缺少下载任务身份")
        val payload = File(stagingRoot, "payload").canonicalFile
        // Canonical paths catch escapes such as "payload/../x": payload must be a direct child of
        // the staging root, neither payload nor target may be a symbolic link, and the target must
        // resolve below payload.
        if (payload.parentFile != stagingRoot.canonicalFile ||
            Files.isSymbolicLink(File(stagingRoot, "payload").toPath()) ||
            Files.isSymbolicLink(targetFile.toPath()) ||
            !targetFile.canonicalPath.startsWith(payload.path + File.separator)
        ) throw IOException("下载目标不在任务专属暂存目录")
        // The isDirectory test comes first because mkdirs returns false for a directory that
        // already exists.
        if (targetFile.parentFile?.isDirectory != true && targetFile.parentFile?.mkdirs() != true) {
            throw IOException("无法创建任务暂存目录")
        }

        // Chunk size follows the file size: 600 MiB gives 16 MiB chunks (38 of them), 100 MiB
        // gives 8 MiB (13), and 10 MiB gives at most 4 MiB (3), so the constructor's chunkSize
        // matters only for files under 50 MiB.
        val effectiveChunkSize = when {
            totalFileSize >= 500 * 1024 * 1024 -> 16L * 1024 * 1024
            totalFileSize >= 50 * 1024 * 1024 -> 8L * 1024 * 1024
            else -> min(chunkSize, 4L * 1024 * 1024)
        }
        // The identity binds the journal to this task, account and remote file metadata, so
        // different inputs produce a different digest.
        val identity = downloadIdentity(taskScopeId, accountOpaqueId, remoteFile)

        // CREATE without TRUNCATE keeps bytes written by an earlier run, which a resumed journal
        // relies on.
        val channel = FileChannel.open(
            targetFile.toPath(),
            StandardOpenOption.CREATE,
            StandardOpenOption.READ,
            StandardOpenOption.WRITE,
            LinkOption.NOFOLLOW_LINKS,
        )
        try {
            BaiduUserFileChunkJournal.open(
                stagingRoot = stagingRoot,
                targetFile = targetFile,
                target = channel,
                identity = identity,
                fileSize = totalFileSize,
                chunkSize = effectiveChunkSize,
            ).use { journal ->
                val verifiedBytes = journal.verifiedBytes()
                // Space is required only for the unverified remainder: a 100 MiB file with 40 MiB
                // verified needs 60 MiB free.
                TaskStorageSpace.requireAvailable(
                    stagingRoot.toPath(),
                    (totalFileSize - verifiedBytes).coerceAtLeast(0L),
                    StorageSpacePhase.DOWNLOAD,
                )
                // Passed to the workers as their shared last space-check timestamp, starting at
                // zero.
                val chunkBytesDownloaded = AtomicLong(0L)
                // Resumed bytes are added to overall progress once, before any network request.
                if (verifiedBytes > 0L) {
                    val total = overallDownloadedBytes.addAndGet(verifiedBytes)
                    onProgressUpdate(total, overallTotalBytes)
                }
                // Queue only the chunks the journal has not verified yet; index ends as the total chunk count.
                val chunks = ConcurrentLinkedQueue<Chunk>()
                var index = 0
                var offset = 0L
                // Example: a 10 MiB file with 4 MiB chunks yields (0, 0, 4 MiB), (1, 4 MiB, 4 MiB)
                // and (2, 8 MiB, 2 MiB), minus completed indices, leaving index at 3.
                val completedSnapshot = journal.completedIndices
                while (offset < totalFileSize) {
                    val payloadLength = min(effectiveChunkSize, totalFileSize - offset).toInt()
                    if (index !in completedSnapshot) chunks.add(Chunk(index, offset, payloadLength))
                    offset += payloadLength
                    index += 1
                }
                if (chunks.isNotEmpty()) {
                    // Resolved once up front; workers may replace the URI in urlRef after a
                    // failure.
                    var downloadUrl = resolveCdnUri(remoteFile, initialLease)
                    val urlRef = AtomicReference(downloadUrl)
                    // Worker count is clamped to 1..chunk count: concurrency 12 with 3 pending
                    // chunks gives 3 workers, and concurrency 0 gives 1.
                    val workers = min(concurrency.coerceAtLeast(1), chunks.size)
                    val failure = AtomicReference<Throwable?>(null)
                    val stopFlag = AtomicBoolean(false)
                    // The inner scope waits for every worker; workers store their errors in
                    // failure instead of throwing them, so this returns normally on failure.
                    coroutineScope {
                        runDownloadWorkers(
                            workers, stopFlag, chunks, chunkBytesDownloaded, stagingRoot,
                            this@WinNsBaiduFastDownloader, accountOpaqueId, urlRef, totalFileSize,
                            channel, journal, overallDownloadedBytes,
                            onProgressUpdate, overallTotalBytes, failure, remoteFile,
                        )
                    }
                    // Rethrows the first error any worker recorded.
                    failure.get()?.let { throw it }
                }
                // Compares recorded chunks with the total count from the loop, so chunks completed
                // in an earlier run also count.
                if (journal.completedIndices.size != index || channel.size() != totalFileSize) {
                    throw IOException("下载分片未完整校验")
                }
                // Flushes content before hashing the file from disk; metadata is not forced.
                channel.force(false)
                remoteFile.md5?.let { expectedMd5 ->
                    if (!digestFile(targetFile, "MD5").equals(expectedMd5, ignoreCase = true)) {
                        // The journal is invalidated before the throw, so a later attempt does not
                        // trust chunks that produced a wrong MD5.
                        journal.invalidate()
                        throw IOException("下载文件 MD5 校验失败")
                    }
                }
            }
        } finally {
            // Closed after the journal's use block, on both success and failure.
            channel.close()
        }
        true
    }

    /**
     * Fetches one chunk and writes it at absolute file positions, so concurrent workers never
     * share a channel position; returns the SHA-256 of the chunk bytes. The buffer belongs to the
     * calling worker.
     */
    internal fun downloadChunk(
        cdnUri: URI,
        chunk: Chunk,
        fileSize: Long,
        fileChannel: FileChannel,
        buffer: ByteArray,
    ): ByteArray {
        // Range ends are inclusive: offset 4194304 with length 4194304 requests
        // "bytes=4194304-8388607".
        val endOffset = chunk.offset + chunk.length - 1L
        val connection = openConnection(cdnUri).apply {
            // With redirects off, a redirect status reaches validateRangeResponse and fails as
            // non-206.
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            requestMethod = "GET"
            setRequestProperty("User-Agent", "pan.baidu.com")
            setRequestProperty("Range", "bytes=${chunk.offset}-$endOffset")
            // 要求原始字节，透明压缩会改变分片长度。
            setRequestProperty("Accept-Encoding", "identity")
            setRequestProperty("Connection", "Keep-Alive")
        }

        var inputStream: BufferedInputStream? = null
        var contentReadyForDrain = false
        try {
            val status = connection.responseCode
            // Headers are checked before any body byte is written to the file.
            validateRangeResponse(
                status = status,
                contentRange = connection.getHeaderField("Content-Range"),
                contentLength = connection.getHeaderField("Content-Length"),
                contentEncoding = connection.getHeaderField("Content-Encoding"),
                start = chunk.offset,
                end = endOffset,
                total = fileSize,
                expectedLength = chunk.length,
            )
            val rawInputStream = connection.inputStream
            // An already buffered stream is reused instead of being wrapped a second time.
            inputStream = if (rawInputStream is BufferedInputStream) {
                rawInputStream
            } else {
                BufferedInputStream(rawInputStream, 256 * 1024)
            }
            var totalReadThisChunk = 0
            var currentWritePos = chunk.offset
            val chunkChecksum = MessageDigest.getInstance("SHA-256")
            
            // Reads stop at the chunk length, so bytes past the range are never written.
            while (totalReadThisChunk < chunk.length) {
                val readLength = minOf(buffer.size, chunk.length - totalReadThisChunk)
                val bytesRead = inputStream.read(buffer, 0, readLength)
                // An early end of stream leaves the loop, and the length check below then rejects
                // the chunk.
                if (bytesRead == -1) break
                
                val byteBuf = ByteBuffer.wrap(buffer, 0, bytesRead)
                // writeFully repeats partial channel writes until the whole slice is on disk.
                writeFully(byteBuf, currentWritePos) { buffer, position ->
                    fileChannel.write(buffer, position)
                }

                currentWritePos += bytesRead
                // The checksum covers exactly the slice that was just written.
                chunkChecksum.update(buffer, 0, bytesRead)
                totalReadThisChunk += bytesRead
            }

            if (totalReadThisChunk != chunk.length) {
                throw IOException("分片长度不匹配: 期望 ${chunk.length} 字节, 实际读取 $totalReadThisChunk 字节")
            }
            // Set only after the full body has been read; any earlier exit disconnects the
            // connection.
            contentReadyForDrain = true
            return chunkChecksum.digest()
        } finally {
            // Errors while closing are ignored so they do not hide the real result or failure.
            runCatching { inputStream?.close() }
            // 分片完整读取后不断开连接，留给 keep-alive 复用。
            if (!contentReadyForDrain) connection.disconnect()
        }
    }

    /**
     * Only the lease's account is used: a fresh lease is acquired for it, the authenticated URI is
     * probed with a one-byte range, and manual redirects are followed until a valid 206 arrives,
     * whose URI is returned.
     */
    internal suspend fun resolveCdnUri(
        remoteFile: BaiduRemoteFile,
        lease: BaiduAccessTokenLease?,
    ): URI {
        val expectedAccountOpaqueId = lease?.accountOpaqueId
            ?: throw IOException("下载跳转缺少账号凭证")
        var expiring = acquireUserFileLease(leaseProvider, expectedAccountOpaqueId)
        currentLeaseRef.set(expiring)
        var uri = client.authenticatedDownloadUri(remoteFile, expiring)
        // 手动跟随跳转（最多两次），每一跳都重新鉴权并检测循环；Range=0-0 只探测首字节。
        var redirects = 0
        // Normalized URIs are stored so that equivalent spellings of a URI count as repeats.
        val seenDownloadUris = mutableSetOf(uri.normalize())
        while (true) {
            // 每次连接前刷新租约并发布到 currentLeaseRef。
            expiring = acquireUserFileLease(leaseProvider, expectedAccountOpaqueId)
            currentLeaseRef.set(expiring)
            val connection = openConnection(uri).apply {
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 10_000
                requestMethod = "GET"
                setRequestProperty("User-Agent", "pan.baidu.com")
                setRequestProperty("Range", "bytes=0-0")
                setRequestProperty("Accept-Encoding", "identity")
            }
            val responseUri = try {
                val status = connection.responseCode
                // Only the first two redirects are followed; a third redirect status falls to the
                // else branch, where validateRangeResponse throws it as non-206.
                if (status in setOf(302, 303, 307, 308) && redirects < 2) {
                    // Location must be 1 to 8192 characters long and free of control characters.
                    val location = connection.getHeaderField("Location")
                        ?.takeIf { it.length in 1..8192 && it.none(Char::isISOControl) }
                        ?: throw IOException("下载直链跳转缺少安全 Location")
                    // A relative Location is resolved against the URI that returned it.
                    val resolved = uri.resolve(URI(location)).toASCIIString()
                    // Each hop is re-authenticated with the newest lease.
                    val safeUri = client.authenticatedDownloadRedirectUri(resolved, expiring)
                    if (!seenDownloadUris.add(safeUri.normalize())) throw IOException("下载直链循环跳转")
                    safeUri
                } else {
                    validateRangeResponse(status, connection.getHeaderField("Content-Range"),
                        connection.getHeaderField("Content-Length"), connection.getHeaderField("Content-Encoding"),
                        0L, 0L, remoteFile.sizeBytes, 1)
                    null
                }
            } finally {
                // Opening the stream of an error response can throw, so the close is wrapped; the
                // connection is always disconnected.
                runCatching { connection.inputStream?.close() }
                connection.disconnect()
            } ?: return uri
            redirects++
            if (redirects >= 3) throw IOException("下载直链跳转次数超限")
            uri = responseUri
        }
    }

    /**
     * With no serviceOrigin, the connection is cast to HttpsURLConnection, so a non-HTTPS URI
     * fails; otherwise the raw path and query are kept and sent to the configured origin.
     */
    private fun openConnection(uri: URI): HttpURLConnection = if (serviceOrigin == null) {
        uri.toURL().openConnection() as HttpsURLConnection
    } else {
        URI(serviceOrigin.toASCIIString() + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
            .toURL().openConnection() as HttpURLConnection
    }

    /**
     * chunkIndex is the journal slot, offset is an absolute file position, and length fits an Int
     * because chunks are at most 16 MiB.
     */
    data class Chunk(val chunkIndex: Int, val offset: Long, val length: Int)

    companion object {
        /**
         * Matched against the whole header, so only "bytes start-end/total" with numeric values
         * passes; "*" forms are rejected.
         */
        private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+)""")
        /**
         * Example: start 0, end 0, total 100 and expectedLength 1 need status 206, "bytes 0-0/100"
         * and Content-Length 1; a missing Content-Length fails, while a missing Content-Encoding
         * passes.
         */
        internal fun validateRangeResponse(
            status: Int,
            contentRange: String?,
            contentLength: String?,
            contentEncoding: String?,
            start: Long,
            end: Long,
            total: Long,
            expectedLength: Int,
        ) {
            // 非 206 的响应（如整文件 200）不能当作分片写入。
            if (status != 206) throw IOException("HTTP $status：服务器未按请求返回分片")
            val parts = contentRange?.let { CONTENT_RANGE.matchEntire(it)?.groupValues }
                ?: throw IOException("下载分片 Content-Range 缺失或格式错误")
            // 透明解压会改变 Content-Length 与传输字节。
            if (parts[1].toLongOrNull() != start || parts[2].toLongOrNull() != end ||
                parts[3].toLongOrNull() != total || contentLength?.toLongOrNull() != expectedLength.toLong() ||
                contentEncoding != null && !contentEncoding.equals("identity", ignoreCase = true)
            ) throw IOException("下载分片范围、长度或编码不匹配")
        }

        /**
         * 由任务范围、账号与远端文件元数据生成下载身份的 SHA-256 摘要。
         */
        internal fun downloadIdentity(
            taskScopeId: String,
            accountOpaqueId: String,
            remoteFile: BaiduRemoteFile,
        ): ByteArray {
            // writeUTF writes a length prefix, so neighbouring strings cannot merge into the same
            // bytes; a string longer than 65535 encoded bytes throws UTFDataFormatException.
            val output = ByteArrayOutputStream()
            DataOutputStream(output).use { stream ->
                stream.writeUTF(taskScopeId)
                stream.writeUTF(accountOpaqueId)
                stream.writeLong(remoteFile.fileId)
                stream.writeUTF(remoteFile.applicationPath)
                stream.writeLong(remoteFile.sizeBytes)
                stream.writeLong(remoteFile.modifiedAtEpochMillis)
                // A null content tag is written the same way as an empty one.
                stream.writeUTF(remoteFile.providerContentTag.orEmpty())
            }
            return BaiduUserFileChunkJournal.sha256(output.toByteArray())
        }

        /**
         * Hashes the whole file in 256 KiB reads and returns lowercase hex.
         */
        internal fun digestFile(file: File, algorithm: String): String {
            val digest = MessageDigest.getInstance(algorithm)
            file.inputStream().buffered(256 * 1024).use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    if (read > 0) digest.update(buffer, 0, read)
                }
            }
            // Masking with 0xff turns a negative byte such as -1 into "ff".
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        /**
         * The writer must advance the buffer's position, as FileChannel.write does; for example, a
         * 256 KiB slice written as 100 KiB and then 156 KiB moves the file position by those
         * amounts.
         */
        internal fun writeFully(bytes: ByteBuffer, startOffset: Long, writer: (ByteBuffer, Long) -> Int) {
            var currentPosition = startOffset
            while (bytes.hasRemaining()) {
                val written = writer(bytes, currentPosition)
                // 写入 0 字节视为失败，避免无限循环或留下未写入的文件段。
                if (written <= 0) throw IOException("分片写入未完成")
                currentPosition += written.toLong()
            }
        }
    }
}


/**
 * Passes rejectedLease to the provider, fails with AUTHORIZATION_REQUIRED when there is no
 * provider, and rejects a lease for any account other than expectedAccount.
 */
suspend fun acquireUserFileLease(
    provider: BaiduAccessTokenLeaseProvider?,
    expectedAccount: String? = null,
    rejectedLease: BaiduAccessTokenLease? = null
): BaiduAccessTokenLease {
    if (provider == null) throw BaiduProviderException(BaiduFailureCode.AUTHORIZATION_REQUIRED)
    return provider.acquire(rejectedLease).also { lease ->
        if (expectedAccount != null && lease.accountOpaqueId != expectedAccount) {
            throw BaiduProviderException(BaiduFailureCode.ACCOUNT_MISMATCH)
        }
    }
}


/**
 * Starts activeWorkers coroutines on the IO dispatcher and waits for all of them. Workers catch
 * their own non-cancellation errors, so callers read failureException instead of relying on an
 * exception from awaitAll.
 */
internal suspend fun CoroutineScope.runDownloadWorkers(
    activeWorkers: Int,
    isAborted: AtomicBoolean,
    chunkQueue: ConcurrentLinkedQueue<WinNsBaiduFastDownloader.Chunk>,
    lastSpaceCheckNanos: AtomicLong,
    stagingRoot: File,
    downloader: WinNsBaiduFastDownloader,
    accountOpaqueId: String,
    currentCdnUri: AtomicReference<URI>,
    totalFileSize: Long,
    fileChannel: FileChannel,
    journal: BaiduUserFileChunkJournal,
    overallDownloadedBytes: AtomicLong,
    onProgressUpdate: suspend (downloadedBytes: Long, totalBytes: Long) -> Unit,
    overallTotalBytes: Long,
    failureException: AtomicReference<Throwable?>,
    remoteFile: BaiduRemoteFile
): List<Unit> = coroutineScope {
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

/**
 * 单个下载协程：从队列取分片下载并写入日志，直到队列取空、任务中止或出错。链接失效（如 401/403）时在
 * refreshMutex 下重新解析 CDN 地址后重试，每个分片最多三次；首个失败记入 [failureException] 并中止其余协程。
 */
internal suspend fun downloadWorker(
    isAborted: AtomicBoolean,
    chunkQueue: ConcurrentLinkedQueue<WinNsBaiduFastDownloader.Chunk>,
    lastSpaceCheckNanos: AtomicLong,
    stagingRoot: File,
    downloader: WinNsBaiduFastDownloader,
    accountOpaqueId: String,
    currentCdnUri: AtomicReference<URI>,
    totalFileSize: Long,
    fileChannel: FileChannel,
    journal: BaiduUserFileChunkJournal,
    overallDownloadedBytes: AtomicLong,
    onProgressUpdate: suspend (downloadedBytes: Long, totalBytes: Long) -> Unit,
    overallTotalBytes: Long,
    failureException: AtomicReference<Throwable?>,
    remoteFile: BaiduRemoteFile,
) {
    // One buffer per worker, reused for every chunk this worker downloads.
    val buffer = ByteArray(256 * 1024)
    try {
        // Abort is checked only between chunks, so a chunk in progress still finishes or fails.
        while (!isAborted.get()) {
            val chunk = chunkQueue.poll() ?: break
            var attempt = 0
            var digest: ByteArray? = null
            while (digest == null) {
                val uri = currentCdnUri.get()
                try {
                    // A retry rewrites the same absolute range, so partial bytes from a failed
                    // attempt are overwritten.
                    digest = downloader.downloadChunk(uri, chunk, totalFileSize, fileChannel, buffer)
                } catch (error: IOException) {
                    // Attempts 1 and 2 trigger a refresh and attempt 3 rethrows. Errors other than
                    // IOException skip retry and go to the outer catch.
                    if (++attempt >= 3 || isAborted.get()) throw error
                    downloader.refreshMutex.withLock {
                        // Another worker may already have refreshed the link.
                        if (currentCdnUri.get() == uri) {
                            // A lease for a different account stops the refresh, and the original
                            // error is rethrown.
                            val lease = downloader.currentLeaseRef.get()
                                ?.takeIf { it.accountOpaqueId == accountOpaqueId }
                                ?: throw error
                            // resolveCdnUri runs while the mutex is held, so other failing workers
                            // wait for it and then see the new URI.
                            currentCdnUri.set(downloader.resolveCdnUri(remoteFile, lease))
                        }
                    }
                }
            }
            // A chunk is recorded only after all its bytes are written and hashed, and progress is
            // counted afterwards.
            journal.record(chunk.chunkIndex, digest)
            onProgressUpdate(overallDownloadedBytes.addAndGet(chunk.length.toLong()), overallTotalBytes)
            val now = System.nanoTime()
            val lastCheck = lastSpaceCheckNanos.get()
            // 每 5 秒最多检查一次剩余空间。
            if (now - lastCheck >= 5_000_000_000L && lastSpaceCheckNanos.compareAndSet(lastCheck, now)) {
                TaskStorageSpace.requireAvailable(
                    stagingRoot.toPath(),
                    (totalFileSize - journal.verifiedBytes()).coerceAtLeast(0L),
                    StorageSpacePhase.DOWNLOAD,
                )
            }
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so that it is not recorded as a download failure.
        throw error
    } catch (error: Throwable) {
        // Only the first error is kept; setting the flag makes every other worker stop before its
        // next chunk.
        failureException.compareAndSet(null, error)
        isAborted.set(true)
    }
}
