/*
 * Keeps at most one pending Baidu OAuth session in a single binary file under no-backup storage,
 * written through AtomicFile. The record is a magic int, version 1, a length-prefixed UTF-8
 * session id, the expiry as a long, and a length-prefixed expected account, where an empty string
 * stands for null. All three operations hold one lock, and clearPending calls readPending while
 * holding it, which works because JVM monitors are reentrant.
 */
package dev.obnofen.data.cloudauth

import android.content.Context
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

class AndroidBaiduOAuthSessionJournal(context: Context) : BaiduOAuthSessionJournal {
    private val file = AtomicFile(File(
        File(context.applicationContext.noBackupFilesDir, "cloud-auth"),
        "baidu-oauth-session-v1.bin"
    ))
    private val lock = Any()

    override fun readPending(): PendingBaiduOAuthSession? = synchronized(lock) {
        if (!file.baseFile.isFile) {
            return null
        }
        // Any failure here, such as a require mismatch, an early end of file or malformed UTF-8,
        // deletes the file and returns null.
        return runCatching {
            DataInputStream(file.openRead().buffered()).use { input ->
                require(input.readInt() == MagicHeader)
                require(input.readInt() == 1)
                val sessionId = input.readBoundedUtf8(768)
                val expiresAt = input.readLong()
                val expectedAccount = input.readBoundedUtf8(768).ifEmpty { null }
                // Extra bytes after the record count as corruption.
                require(input.read() == -1)
                PendingBaiduOAuthSession(sessionId, expiresAt, expectedAccount)
            }
        }.onFailure {
            // Unreadable or corrupt journals are discarded.
            file.delete()
        }.getOrNull()
    }

    override fun replacePending(session: PendingBaiduOAuthSession): Boolean = synchronized(lock) {
        runCatching {
            file.baseFile.parentFile?.mkdirs()
            val output = file.startWrite()
            val data = DataOutputStream(output.buffered())
            // Until finishWrite succeeds, any exception goes to failWrite so the earlier journal
            // is not replaced.
            try {
                data.writeInt(MagicHeader)
                data.writeInt(1)
                data.writeBoundedUtf8(session.sessionId, 768)
                data.writeLong(session.expiresAtEpochMillis)
                data.writeBoundedUtf8(session.expectedAccountOpaqueId.orEmpty(), 768)
                data.flush()
                file.finishWrite(output)
            } catch (error: Exception) {
                file.failWrite(output)
                throw error
            }
        }.isSuccess
    }

    override fun clearPending(expectedSessionId: String?): Boolean = synchronized(lock) {
        // A null id clears without checking; otherwise a mismatch or a missing journal returns
        // false.
        if (expectedSessionId != null && readPending()?.sessionId != expectedSessionId) {
            return false
        }
        file.delete()
        // Success means the base file no longer exists.
        !file.baseFile.exists()
    }

    private companion object {
        // File format marker written before the version.
        const val MagicHeader = 0x57424F53
    }
}

private fun DataInputStream.readBoundedUtf8(maximumBytes: Int): String {
    val byteCount = readInt()
    // Checks the length before allocating, so a corrupt value such as -1 or 1,000,000 fails
    // instead of allocating.
    require(byteCount in 0..maximumBytes)
    val bytes = ByteArray(byteCount)
    readFully(bytes)
    // REPORT makes bad bytes throw instead of turning into replacement characters.
    return Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString()
}

private fun DataOutputStream.writeBoundedUtf8(value: String, maximumBytes: Int) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // The limit counts encoded bytes: 300 three-byte characters make 900 bytes and fail.
    require(bytes.size <= maximumBytes)
    writeInt(bytes.size)
    write(bytes)
}
