/*
 * Keeps one random device id in a no-backup file and hands it out on request. getOrCreateDeviceId
 * returns the id read from disk, or, if none can be read, makes a new one and writes it
 * atomically. Both steps run under one lock, so concurrent callers on the same instance get the
 * same id.
 */
package dev.obnofen.data.cloudauth

import android.content.Context
import android.util.AtomicFile
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.security.SecureRandom
import java.util.Base64

class AndroidWinnsDeviceIdStore(context: Context) : WinnsDeviceIdProvider {

    private val file = AtomicFile(
        File(context.applicationContext.noBackupFilesDir, "cloud-auth/winns-device-v1.bin"),
    )
    private val random = SecureRandom()
    private val lock = Any()

    @Throws(IOException::class)
    override fun getOrCreateDeviceId(): String {
        synchronized(lock) {
            // A valid stored id wins; read returns null only when there is no file or when a bad
            // file was just deleted.
            read()?.let { return it }

            val bytes = ByteArray(24)
            random.nextBytes(bytes)
            // 24 random bytes encode to 32 URL-safe Base64 characters without padding, so with the
            // prefix the id is 36 characters, inside the 16..96 length that read accepts.
            val deviceId = "and_" + Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
            bytes.fill(0)
            write(deviceId)
            return deviceId
        }
    }

    // Any unreadable or malformed file is discarded so a fresh id gets created.
    private fun read(): String? {
        if (!file.baseFile.isFile) return null
        return runCatching {
            DataInputStream(BufferedInputStream(file.openRead(), 8 * 1024)).use { input ->
                require(input.readInt() == MAGIC)
                require(input.readInt() == 1)
                val length = input.readInt()
                require(length in 16..96)
                val bytes = ByteArray(length)
                input.readFully(bytes)
                // Any bytes after the id make the file invalid.
                require(input.read() == -1)
                val value = String(bytes, Charsets.US_ASCII)
                require(WINNS_DEVICE_ID.matches(value))
                value
            }
        }.getOrElse {
            // Every exception ends up here, I/O errors included, and deleting the file lets the
            // next write start from nothing.
            file.delete()
            null
        }
    }

    // Layout: magic, format version, id length, ASCII id bytes.
    @Throws(IOException::class)
    private fun write(deviceId: String) {
        val bytes = deviceId.toByteArray(Charsets.US_ASCII)
        file.baseFile.parentFile?.mkdirs()
        val output = file.startWrite()
        try {
            val data = DataOutputStream(BufferedOutputStream(output, 8 * 1024))
            data.writeInt(MAGIC)
            data.writeInt(1)
            data.writeInt(bytes.size)
            data.write(bytes)
            data.flush()
            file.finishWrite(output)
        } catch (e: Exception) {
            // failWrite discards the partial temporary file, so the previous base file is left as
            // it was before the error is rethrown.
            file.failWrite(output)
            throw e
        }
    }

    private companion object {
        const val MAGIC = 0x57444944
    }
}
