package com.caltania.winns.backup.archive

import dev.obnofen.data.baidu.BaiduAccessTokenLease
import dev.obnofen.data.baidu.BaiduAccessTokenLeaseProvider
import dev.obnofen.data.baidu.BaiduDriveClient
import dev.obnofen.data.baidu.BaiduRemoteFile
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

/**
 * 百度网盘分片下载器：按 Range 请求从百度 CDN 分片下载文件。
 */
internal class WinNsBaiduFastDownloader(
    private val client: BaiduDriveClient,
    private val leaseProvider: BaiduAccessTokenLeaseProvider?,
    private val currentLeaseRef: AtomicReference<BaiduAccessTokenLease?>,
    private val concurrency: Int = 12, 
    private val chunkSize: Long = 16 * 1024 * 1024L 
) {
    private val refreshMutex = Mutex()

    /**
     * 在 IO 调度器上下载远端文件到 [targetFile]，并通过 [onProgressUpdate] 回报进度。
     */
    suspend fun download(
        remoteFile: BaiduRemoteFile,
        targetFile: File,
        overallDownloadedBytes: AtomicLong,
        overallTotalBytes: Long,
        taskScopeId: String,
        stagingRoot: File,
        onProgressUpdate: (current: Long, total: Long, activeSpeedBps: Long) -> Unit
    ) = withContext(Dispatchers.IO) {
        downloadWorker(
            remoteFile,
            this@WinNsBaiduFastDownloader,
            taskScopeId,
            stagingRoot,
            targetFile,
            onProgressUpdate,
            overallDownloadedBytes,
            overallTotalBytes
        )
    }

    private fun downloadChunk(
        cdnUri: URI,
        chunk: Chunk,
        fileSize: Long,
        fileChannel: FileChannel,
        buffer: ByteArray,
    ): ByteArray {
        // The Range end is inclusive: offset 0 with length 16777216 requests bytes 0-16777215.
        val endOffset = chunk.offset + chunk.length - 1L
        val connection = (cdnUri.toURL().openConnection() as HttpsURLConnection).apply {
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
        // Stays false on any error or short read, so the finally block disconnects instead of
        // leaving a half-read connection in the keep-alive pool.
        var contentReadyForDrain = false
        try {
            val status = connection.responseCode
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
            // An already buffered stream is used as is, to avoid a second buffer.
            inputStream = if (rawInputStream is BufferedInputStream) {
                rawInputStream
            } else {
                BufferedInputStream(rawInputStream, 256 * 1024)
            }
            var totalReadThisChunk = 0
            var currentWritePos = chunk.offset
            val chunkChecksum = MessageDigest.getInstance("SHA-256")
            
            while (totalReadThisChunk < chunk.length) {
                // Never asks for more than the chunk's remaining bytes, so a reused connection is
                // never read past its range.
                val readLength = minOf(buffer.size, chunk.length - totalReadThisChunk)
                val bytesRead = inputStream.read(buffer, 0, readLength)
                // An early end of stream is reported by the length check below, not here.
                if (bytesRead == -1) break
                
                val byteBuf = ByteBuffer.wrap(buffer, 0, bytesRead)
                // The lambda's buffer is the wrapped ByteBuffer, not the outer byte array.
                writeFully(byteBuf, currentWritePos) { buffer, position ->
                    fileChannel.write(buffer, position)
                }

                currentWritePos += bytesRead
                // The digest covers exactly the bytes just written, in file order, so it matches
                // the chunk as stored.
                chunkChecksum.update(buffer, 0, bytesRead)
                totalReadThisChunk += bytesRead
            }

            if (totalReadThisChunk != chunk.length) {
                throw IOException("分片长度不匹配: 期望 ${chunk.length} 字节, 实际读取 $totalReadThisChunk 字节")
            }
            contentReadyForDrain = true
            return chunkChecksum.digest()
        } finally {
            runCatching { inputStream?.close() }
            // 分片完整读取后不断开连接，留给 keep-alive 复用。
            if (!contentReadyForDrain) connection.disconnect()
        }
    }

    private suspend fun resolveCdnUri(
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
        // The starting URI is seeded so that a redirect back to it is caught as a loop.
        val seenDownloadUris = mutableSetOf(uri.normalize())
        while (true) {
            // 每次连接前刷新租约并发布到 currentLeaseRef。
            expiring = acquireUserFileLease(leaseProvider, expectedAccountOpaqueId)
            currentLeaseRef.set(expiring)
            val connection = (uri.toURL().openConnection() as HttpsURLConnection).apply {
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
                // At most two redirects are followed. A third redirect status falls through to the
                // range check, which rejects anything other than 206.
                if (status in setOf(302, 303, 307, 308) && redirects < 2) {
                    val location = connection.getHeaderField("Location")
                        ?.takeIf { it.length in 1..8192 && it.none(Char::isISOControl) }
                        ?: throw IOException("下载直链跳转缺少安全 Location")
                    // A relative Location is resolved against the URI that returned it.
                    val resolved = uri.resolve(URI(location)).toASCIIString()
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
                // Reading inputStream throws on error statuses, so closing is wrapped and
                // disconnect still runs.
                runCatching { connection.inputStream?.close() }
                connection.disconnect()
            } ?: return uri
            redirects++
            if (redirects >= 3) throw IOException("下载直链跳转次数超限")
            uri = responseUri
        }
    }

    data class Chunk(val chunkIndex: Int, val offset: Long, val length: Int)

    companion object {
        private val CONTENT_RANGE = Regex("""bytes (\d+)-(\d+)/(\d+)""")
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
            // The pattern accepts digits only and must match the whole header. Groups 1 to 3 are
            // start, end and total.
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
            val output = ByteArrayOutputStream()
            // writeUTF length-prefixes each string, so adjacent fields cannot run together. A
            // string longer than 65535 encoded bytes makes it throw.
            DataOutputStream(output).use { stream ->
                stream.writeUTF(taskScopeId)
                stream.writeUTF(accountOpaqueId)
                stream.writeLong(remoteFile.fileId)
                stream.writeUTF(remoteFile.applicationPath)
                stream.writeLong(remoteFile.sizeBytes)
                stream.writeLong(remoteFile.modifiedAtEpochMillis)
                // A null tag and an empty tag produce the same identity.
                stream.writeUTF(remoteFile.providerContentTag.orEmpty())
            }
            return BaiduUserFileChunkJournal.sha256(output.toByteArray())
        }

        internal fun digestFile(file: File, algorithm: String): String {
            val digest = MessageDigest.getInstance(algorithm)
            file.inputStream().buffered(256 * 1024).use { input ->
                val buffer = ByteArray(256 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // A zero-length read is skipped rather than treated as the end of the file.
                    if (read > 0) digest.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a".
            return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) }
        }

        /**
         * The writer must advance the buffer's position by the count it returns, as
         * FileChannel.write does, or this loop does not finish.
         */
        internal fun writeFully(bytes: ByteBuffer, startOffset: Long, writer: (ByteBuffer, Long) -> Int) {
            var currentPosition = startOffset
            while (bytes.hasRemaining()) {
                val written = writer(bytes, currentPosition)
                // 写入 0 字节视为失败，避免无限循环或留下未写入的文件段。
                if (written <= 0) throw IOException("分片写入未完成")
                // The file offset advances by the same count the buffer consumed, which keeps the
                // two in step.
                currentPosition += written.toLong()
            }
        }
    }
}
