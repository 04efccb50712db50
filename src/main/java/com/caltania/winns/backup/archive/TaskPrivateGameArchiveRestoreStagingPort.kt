package com.caltania.winns.backup.archive

import dev.obnofen.data.transfer.ArchiveRestoreStagingRequest

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.MessageDigest

/**
 * Without CREATE, the file must already exist. NOFOLLOW_LINKS refuses to follow a symbolic link at
 * this path.
 */
private fun openRangeWriterChannel(path: Path): FileChannel = FileChannel.open(
    path,
    StandardOpenOption.WRITE,
    LinkOption.NOFOLLOW_LINKS
)

/**
 * The sum saturates instead of overflowing: (Long.MAX_VALUE - 1) plus 5 gives Long.MAX_VALUE.
 * Negative values throw.
 */
private fun saturatedSum(vararg values: Long): Long {
    var total = 0L
    for (value in values) {
        require(value >= 0L)
        if (Long.MAX_VALUE - total < value) return Long.MAX_VALUE
        total += value
    }
    return total
}

private fun stagingBindingDigest(request: ArchiveRestoreStagingRequest): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // Each field is length-prefixed so the binding digest is unambiguous.
    listOf(
        request.restoreTaskId.value,
        request.kind.name,
        request.objectKey.value,
        request.sizeBytes.toString(),
        request.sha256.value
    ).forEach { value ->
        val bytes = value.toByteArray(Charsets.UTF_8)
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
        digest.update(bytes)
    }
    return digest.digest().toLowerHex()
}

/**
 * Each byte becomes two hex digits, so 0x0a becomes "0a" and padStart keeps the leading zero.
 */
private fun ByteArray.toLowerHex(): String = joinToString("") { byte ->
    (byte.toInt() and 0xff).toString(16).padStart(2, '0')
}
