/*
 * Keeps a durable journal of SHA-256 digests for the fixed-size chunks of one download target, so
 * an interrupted transfer can resume with only the chunks whose on-disk bytes still match. open
 * checks that the target and checkpoint paths stay inside the staging root, takes an exclusive
 * lock, opens the journal and runs prepare, which re-hashes each recorded range and keeps only the
 * matches. After that, record appends one entry per verified chunk, and invalidate wipes both the
 * journal and the target. close releases the journal, the lock and the lock file, but never the
 * target channel, which the caller still owns.
 */
package com.caltania.winns.backup.archive

import java.io.Closeable
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardOpenOption
import java.security.MessageDigest
import kotlin.math.min

internal class BaiduUserFileChunkJournal private constructor(
    private val file: FileChannel,
    private val lockFile: FileChannel,
    private val lock: FileLock,
    private val target: FileChannel,
    private val identity: ByteArray,
    private val fileSize: Long,
    private val chunkSize: Long,
    private val chunkCount: Int,
) : Closeable {
    /**
     * Verified chunk index to digest, in insertion order, so rewriteRecords writes entries back in
     * the order they were accepted; every access outside open goes through synchronized(this).
     */
    private val completed = linkedMapOf<Int, ByteArray>()

    /**
     * Returns a copy, so callers can iterate without holding the lock.
     */
    val completedIndices: Set<Int> get() = synchronized(this) { completed.keys.toSet() }

    fun verifiedBytes(): Long = synchronized(this) { completed.keys.sumOf { chunkLength(it).toLong() } }

    /**
     * Only the last chunk can be short; with fileSize 10 and chunkSize 4 the lengths are 4, 4 and
     * 2. toInt cannot overflow because open caps chunkSize at Int.MAX_VALUE.
     */
    fun chunkLength(index: Int): Int = run {
        require(index in 0 until chunkCount)
        min(chunkSize, fileSize - index.toLong() * chunkSize).toInt()
    }

    /**
     * Forces the target before writing the entry, so a journal entry never claims bytes that are
     * not yet on disk. The in-memory map changes only after the journal write and flush succeed,
     * and a second record for the same index is ignored.
     */
    fun record(index: Int, digest: ByteArray) {
        synchronized(this) {
            require(index in 0 until chunkCount && digest.size == 32)
            if (index in completed) return
            target.force(false)
            val encoded = ByteBuffer.allocate(36).apply {
                putInt(index)
                put(digest)
                flip()
            }
            writeFully(file, encoded, file.size())
            file.force(true)
            completed[index] = digest.copyOf()
        }
    }

    /**
     * Leaves a header with no records and truncates the target to zero, so every chunk must be
     * downloaded again.
     */
    fun invalidate() = synchronized(this) {
        completed.clear()
        writeHeader()
        target.truncate(0)
        target.force(false)
    }

    /**
     * Runs once, from open, before the journal is handed out. An unreadable journal, or a target
     * longer than fileSize, discards all progress.
     */
    private fun prepare() {
        val records =
            try {
                readRecords()
            } catch (_: IOException) {
                null
            }
        if (records == null || target.size() > fileSize) {
            invalidate()
            return
        }
        for ((index, digest) in records) {
            val actual = rangeDigest(index)
            if (actual != null && actual.contentEquals(digest)) completed[index] = digest
        }
        // Rewrites when any record failed re-hashing or when trailing bytes remain, for example a
        // 10-byte torn tail after 2 records, which trims the file back to exactly 60 + 2 × 36
        // bytes.
        if (completed.size != records.size || file.size() != HEADER_SIZE + records.size * RECORD_SIZE.toLong()) {
            rewriteRecords()
        }
    }

    /**
     * Hashes the target range in 256 KiB reads and returns null if the target is too short or a
     * read stops early, so that chunk counts as unverified.
     */
    private fun rangeDigest(index: Int): ByteArray? {
        val offset = index.toLong() * chunkSize
        val expected = chunkLength(index)
        if (target.size() < offset + expected) return null
        val digest = MessageDigest.getInstance("SHA-256")
        val buffer = ByteBuffer.allocate(256 * 1024)
        var done = 0
        while (done < expected) {
            buffer.clear()
            buffer.limit(min(buffer.capacity(), expected - done))
            val read = target.read(buffer, offset + done)
            if (read <= 0) return null
            digest.update(buffer.array(), 0, read)
            done += read
        }
        return digest.digest()
    }

    /**
     * Returns null, meaning discard everything, on any header mismatch, an oversized file, an
     * out-of-range index or a repeated index.
     */
    private fun readRecords(): LinkedHashMap<Int, ByteArray>? {
        val size = file.size()
        if (size < HEADER_SIZE) return null
        val header = ByteBuffer.allocate(HEADER_SIZE)
        if (!readFully(file, header, 0L)) return null
        header.flip()
        val valid =
            header.int == MAGIC &&
                header.int == VERSION &&
                ByteArray(32).also(header::get).contentEquals(identity) &&
                header.long == fileSize &&
                header.long == chunkSize &&
                header.int == chunkCount
        if (!valid) return null
        val records = size - HEADER_SIZE
        // Allows at most chunkCount whole records plus fewer than RECORD_SIZE extra bytes from a
        // torn append; the division below then skips that partial tail.
        if (records > chunkCount * RECORD_SIZE.toLong() + RECORD_SIZE - 1L) return null
        val result = linkedMapOf<Int, ByteArray>()
        repeat((records / RECORD_SIZE).toInt()) { ordinal ->
            val record = ByteBuffer.allocate(RECORD_SIZE)
            if (!readFully(file, record, HEADER_SIZE + ordinal * RECORD_SIZE.toLong())) return null
            record.flip()
            val index = record.int
            if (index !in 0 until chunkCount || index in result) return null
            result[index] = ByteArray(32).also(record::get)
        }
        return result
    }

    /**
     * writeHeader truncates the file, so only the snapshot's records survive; the file is forced
     * once after all of them are written.
     */
    private fun rewriteRecords() {
        val snapshot = completed.toMap()
        writeHeader()
        var offset = HEADER_SIZE.toLong()
        for ((index, digest) in snapshot) {
            val record = ByteBuffer.allocate(RECORD_SIZE).apply {
                putInt(index)
                put(digest)
                flip()
            }
            writeFully(file, record, offset)
            offset += RECORD_SIZE
        }
        file.force(true)
    }

    private fun writeHeader() {
        val header = ByteBuffer.allocate(HEADER_SIZE).apply {
            putInt(MAGIC)
            putInt(VERSION)
            put(identity)
            putLong(fileSize)
            putLong(chunkSize)
            putInt(chunkCount)
            flip()
        }
        // Truncating first removes any records that followed the old header.
        file.truncate(0)
        writeFully(file, header, 0L)
        file.force(true)
    }

    /**
     * Nested finally blocks release the lock and close the lock file even if an earlier close
     * throws.
     */
    override fun close() = try {
        file.close()
    } finally {
        try {
            lock.release()
        } finally {
            lockFile.close()
        }
    }

    companion object {
        fun open(
            stagingRoot: File,
            targetFile: File,
            target: FileChannel,
            identity: ByteArray,
            fileSize: Long,
            chunkSize: Long,
        ): BaiduUserFileChunkJournal {
            // chunkSize must fit in an Int because chunkLength converts to Int.
            require(identity.size == 32 && fileSize > 0L && chunkSize in 1L..Int.MAX_VALUE.toLong())
            val root = stagingRoot.canonicalFile
            val payloadPath = root.resolve("payload").toPath()
            val payload = payloadPath.toFile().canonicalFile
            // The payload directory must be a direct, non-symlinked child of the canonical root.
            if (payload.parentFile != root || Files.isSymbolicLink(payloadPath)) {
                throw IOException("任务暂存内容目录越界")
            }
            val physicalTarget = targetFile.canonicalFile
            // Appending the separator keeps a sibling such as payloadX from passing the prefix
            // check, and the target may not be the payload directory itself.
            if (physicalTarget.path == payload.path ||
                !physicalTarget.path.startsWith(payload.path + File.separator) ||
                Files.isSymbolicLink(targetFile.toPath())
            ) {
                throw IOException("下载目标不在任务专属暂存目录")
            }
            // Ceiling division: fileSize 10 and chunkSize 4 give 1 + 9 / 4 = 3 chunks, and
            // fileSize 8 gives 1 + 7 / 4 = 2.
            val chunkCount = 1L + (fileSize - 1L) / chunkSize
            if (chunkCount > Int.MAX_VALUE) throw IOException("下载分片数量超限")
            val checkpointDirectory = root.resolve("checkpoints")
            if (!checkpointDirectory.isDirectory && !checkpointDirectory.mkdirs()) {
                throw IOException("无法创建下载校验记录目录")
            }
            val canonicalCheckpointRoot = checkpointDirectory.canonicalFile
            if (canonicalCheckpointRoot.parentFile != root || Files.isSymbolicLink(checkpointDirectory.toPath())) {
                throw IOException("校验记录目录越界")
            }
            // 64 hex characters derived from the canonical target path, so the same target always
            // maps to the same lock and journal files.
            val key = sha256(physicalTarget.path.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it.toInt() and 0xff) }
            val lockPath = checkpointDirectory.resolve("$key.lock").toPath()
            val journalPath = checkpointDirectory.resolve("$key.journal").toPath()
            if (Files.isSymbolicLink(lockPath) || Files.isSymbolicLink(journalPath)) {
                throw IOException("下载校验记录包含符号链接")
            }
            val lockFile = FileChannel.open(
                lockPath,
                StandardOpenOption.CREATE,
                StandardOpenOption.READ,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS,
            )
            // tryLock returns null when another process holds the lock; on any failure the lock
            // file is closed before rethrowing.
            val lock =
                try {
                    lockFile.tryLock() ?: throw IOException("下载目标已被另一任务占用")
                } catch (exception: Exception) {
                    lockFile.close()
                    throw exception
                }
            val channel =
                try {
                    FileChannel.open(
                        journalPath,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.READ,
                        StandardOpenOption.WRITE,
                        LinkOption.NOFOLLOW_LINKS,
                    )
                } catch (exception: Exception) {
                    lock.release()
                    lockFile.close()
                    throw exception
                }
            // Copies identity so later changes by the caller cannot affect the header written or
            // compared.
            val journal = BaiduUserFileChunkJournal(
                channel,
                lockFile,
                lock,
                target,
                identity.copyOf(),
                fileSize,
                chunkSize,
                chunkCount.toInt(),
            )
            // close releases the lock when prepare fails, so a failed open leaves nothing held.
            try {
                journal.prepare()
            } catch (exception: Exception) {
                journal.close()
                throw exception
            }
            return journal
        }

        /**
         * Returns false rather than throwing when end of file is reached or a read makes no
         * progress.
         */
        private fun readFully(channel: FileChannel, bytes: ByteBuffer, offset: Long): Boolean {
            var position = offset
            while (bytes.hasRemaining()) {
                val read = channel.read(bytes, position)
                if (read <= 0) return false
                position += read
            }
            return true
        }

        /**
         * Positional writes leave the channel position unchanged; a write that makes no progress
         * throws instead of looping forever.
         */
        private fun writeFully(channel: FileChannel, bytes: ByteBuffer, offset: Long) {
            var position = offset
            while (bytes.hasRemaining()) {
                val written = channel.write(bytes, position)
                if (written <= 0) throw IOException("下载校验记录写入失败")
                position += written
            }
        }

        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        /**
         * Compared when reading the header; a mismatch in either value discards the whole journal.
         */
        private const val MAGIC = 0x574E4244
        private const val VERSION = 1

        // Header: magic, version, identity, file size, chunk size, chunk count.
        private const val HEADER_SIZE = 4 + 4 + 32 + 8 + 8 + 4

        // Record: chunk index followed by its SHA-256 digest.
        private const val RECORD_SIZE = 4 + 32
    }
}
