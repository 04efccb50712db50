package com.caltania.winns.backup.save

import dev.obnofen.core.backup.Sha256Digest
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

internal fun atomicMoveWithoutReplacement(
    source: Path,
    destination: Path,
) {
    Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE)
}

/**
 * True only for a regular, non-link file of exactly size bytes whose SHA-256 equals expected and
 * whose attributes stay unchanged while hashing. Any exception gives false.
 */
fun verifiedRegularFile(
    path: Path,
    size: Long,
    expected: Sha256Digest,
): Boolean =
    try {
        val before = path.attributes()
        // Size is checked first so a mismatched file is rejected without hashing.
        if (
            !before.isRegularFile ||
            before.isSymbolicLink ||
            before.size() != size
        ) {
            false
        } else {
            val digest = MessageDigest.getInstance("SHA-256")
            val readCompletely =
                FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                    val buffer = ByteBuffer.allocate(256 * 1024)
                    while (true) {
                        buffer.clear()
                        val read = channel.read(buffer)
                        if (read < 0) {
                            break
                        }
                        // A zero-length read is treated as an incomplete read.
                        if (read == 0) {
                            return@use false
                        }
                        digest.update(buffer.array(), 0, read)
                    }
                    true
                }
            if (!readCompletely) {
                false
            } else {
                // Attributes are reread after hashing; a changed size, modification time or file
                // key means the digest may not describe the file.
                val after = path.attributes()
                sameIdentity(before, after) &&
                    Sha256Digest.parse(lowerHex(digest.digest())) == expected
            }
        }
    } catch (_: Exception) {
        false
    }

/**
 * Missing only when nothing exists at path with links not followed. A symlink (even a dangling
 * one), a non-regular file, an incomplete read, a change during hashing or any exception gives
 * Unsafe.
 */
internal fun readStableIdentity(path: Path): ExistingFileIdentity {
    if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
        return ExistingFileIdentity.Missing
    }
    return try {
        val before = path.attributes()
        if (!before.isRegularFile || before.isSymbolicLink) {
            ExistingFileIdentity.Unsafe
        } else {
            val digest = MessageDigest.getInstance("SHA-256")
            val readCompletely =
                FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
                    val buffer = ByteBuffer.allocate(256 * 1024)
                    while (true) {
                        buffer.clear()
                        val read = channel.read(buffer)
                        if (read < 0) break
                        if (read == 0) return@use false
                        digest.update(buffer.array(), 0, read)
                    }
                    true
                }
            if (!readCompletely) {
                ExistingFileIdentity.Unsafe
            } else {
                val after = path.attributes()
                if (!sameIdentity(before, after)) {
                    ExistingFileIdentity.Unsafe
                } else {
                    // Size from before equals the final size, since sameIdentity compared them.
                    ExistingFileIdentity.Found(
                        OssSaveFileIdentity(
                            before.size(),
                            Sha256Digest.parse(lowerHex(digest.digest())),
                        ),
                    )
                }
            }
        }
    } catch (_: Exception) {
        ExistingFileIdentity.Unsafe
    }
}

/**
 * A symlink to a directory gives false because links are not followed.
 */
internal fun directory(path: Path): Boolean =
    try {
        val attributes = path.attributes()
        attributes.isDirectory && !attributes.isSymbolicLink
    } catch (_: Exception) {
        false
    }

private fun Path.attributes(): BasicFileAttributes =
    Files.readAttributes(this, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)

/**
 * File keys are compared as strings; when both are null, only size and modification time decide.
 */
private fun sameIdentity(
    first: BasicFileAttributes,
    second: BasicFileAttributes,
): Boolean =
    first.size() == second.size() &&
        first.lastModifiedTime() == second.lastModifiedTime() &&
        first.fileKey()?.toString() == second.fileKey()?.toString()

/**
 * Example: byte -1 becomes "ff" and byte 10 becomes "0a", so a 32-byte digest gives 64 characters.
 */
internal fun lowerHex(bytes: ByteArray): String = bytes.joinToString("") { byte -> (byte.toInt() and 0xff).toString(16).padStart(2, '0') }
