package com.caltania.winns.backup.save

import dev.obnofen.core.backup.SaveSnapshotId
import dev.obnofen.core.backup.Sha256Digest
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.CodingErrorAction
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption

/**
 * The NUL separator keeps different snapshot and digest pairs from joining into the same hashed
 * text.
 */
internal fun ossSavePublishOperationId(snapshotId: SaveSnapshotId, manifestSha256: Sha256Digest): String =
    "oss-" + Sha256Digest.ofBytes("${snapshotId.value}\u0000${manifestSha256.value}".toByteArray(Charsets.UTF_8)).value

/**
 * Only the first 24 hex characters are kept. For example, index 3 with "tmp" gives ".winns-<24
 * hex>-3.tmp", a dot-hidden name.
 */
internal fun artifactName(operationId: String, index: Int, extension: String): String =
    ".winns-${operationId.removePrefix("oss-").take(24)}-$index.$extension"

internal fun DataOutputStream.writeBounded(value: String) {
    val bytes = value.toByteArray(Charsets.UTF_8)
    // Empty strings and strings over 16384 UTF-8 bytes are rejected.
    require(bytes.size in 1..16384)
    writeInt(bytes.size); write(bytes)
}

internal fun DataInputStream.readBounded(): String {
    // The count is checked before allocation, so a corrupt length cannot request a huge buffer.
    val count = readInt(); require(count in 1..16384)
    val bytes = ByteArray(count); readFully(bytes)
    // Strict decoding throws on invalid UTF-8 instead of inserting replacement characters.
    return Charsets.UTF_8.newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes)).toString()
}

internal fun Path.hasIdentity(identity: OssSaveFileIdentity): Boolean =
    verifiedRegularFile(identity.sizeBytes, identity.sha256)

internal fun safeDirectory(path: Path): Boolean = try {
    Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS) &&
        !Files.isSymbolicLink(path)
} catch (e: Exception) {
    false
}

internal fun forceDirectory(path: Path) {
    // Forcing the directory channel flushes its entries, so completed renames persist after a
    // crash.
    FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use {
        it.force(true)
    }
}

/** Copies the elements into a new read-only list. */
internal fun <T> Iterable<T>.toList(): List<T> = buildList {
    for (value in this@toList) add(value)
}

internal fun ByteArray.lowerHex(): String = buildString(size * 2) {
    // Each byte becomes two digits; -1 gives "ff" and 10 gives "0a".
    for (value in this@lowerHex) append(value.toInt().and(0xFF).toString(16).padStart(2, '0'))
}
