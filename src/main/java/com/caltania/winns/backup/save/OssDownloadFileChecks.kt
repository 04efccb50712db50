/*
 * Shared checks for the staging target: attributes are read and channels opened with
 * NOFOLLOW_LINKS, and anything but a plain directory or regular file is rejected. sameFileIdentity
 * compares two attribute snapshots to detect a change between them, and bindingDigest hashes a
 * list of strings without ambiguity.
 */
package com.caltania.winns.backup.save

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

internal fun requireExistingDirectory(path: Path): BasicFileAttributes {
    val attributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    require(attributes.isDirectory && !attributes.isSymbolicLink) {
        "Expected an app-private directory"
    }
    return attributes
}

internal fun requireRegularFile(path: Path): BasicFileAttributes {
    val attributes = Files.readAttributes(
        path,
        BasicFileAttributes::class.java,
        LinkOption.NOFOLLOW_LINKS,
    )
    require(attributes.isRegularFile && !attributes.isSymbolicLink) {
        "Expected an app-private regular file"
    }
    return attributes
}

internal fun requireNoSymbolicLink(path: Path) {
    // Files.isSymbolicLink is false for a path that doesn't exist, so a missing path passes.
    require(!Files.isSymbolicLink(path)) {
        "Symbolic app-private path component"
    }
}

/**
 * fileKey may be null on some platforms, and then only size and modification time are compared.
 */
internal fun sameFileIdentity(
    first: BasicFileAttributes,
    second: BasicFileAttributes,
): Boolean =
    first.size() == second.size() &&
        first.lastModifiedTime() == second.lastModifiedTime() &&
        first.fileKey()?.toString() == second.fileKey()?.toString()

internal fun checkedChannel(path: Path, option: StandardOpenOption): FileChannel {
    // Throws if the path is missing or is not a regular file.
    requireRegularFile(path)
    return FileChannel.open(path, option, LinkOption.NOFOLLOW_LINKS)
}

internal fun bindingDigest(vararg values: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    values.forEach { value ->
        val encoded = value.toByteArray(Charsets.UTF_8)
        // Each value gets a 4-byte big-endian length prefix, so ("ab", "c") and ("a", "bc")
        // produce different digests.
        digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(encoded.size).array())
        digest.update(encoded)
    }
    return digest.digest().toLowerHex()
}

internal fun ByteArray.toLowerHex(): String = joinToString("") {
    (it.toInt() and 0xff).toString(16).padStart(2, '0')
}
