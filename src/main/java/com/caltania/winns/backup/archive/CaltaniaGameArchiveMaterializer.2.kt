package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.data.transfer.GameArchiveIncrementalMaterializationOpenResult
import dev.obnofen.data.transfer.GameArchiveMaterializationFailureCode
import dev.obnofen.data.transfer.GameArchiveMaterializationResult
import dev.obnofen.data.transfer.GameArchiveObjectMaterializationResult
import dev.obnofen.data.transfer.GameArchiveObjectMaterializationState

import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest

/**
 * Collects every directory under root, then forces each to storage. A symlinked or non-directory
 * entry fails the require with IllegalArgumentException before anything is forced.
 */
private fun forceDirectoryTree(root: Path, onDirectoryForced: () -> Unit = {}) {
    val directories = mutableListOf<Path>()
    Files.walkFileTree(
        root,
        object : SimpleFileVisitor<Path>() {
            override fun preVisitDirectory(
                directory: Path,
                attributes: BasicFileAttributes,
            ): FileVisitResult {
                require(attributes.isDirectory && !attributes.isSymbolicLink)
                directories += directory
                return FileVisitResult.CONTINUE
            }
        },
    )
    // Deepest directories are forced first, so each child is flushed before the parent that lists
    // it.
    directories.sortedByDescending(Path::getNameCount).forEach { directory ->
        forceDirectory(directory)
        onDirectoryForced()
    }
}

/**
 * For example, "a/b/c" has depth 3 and an empty string has depth 1.
 */
private fun pathDepth(path: String): Int = path.count { character -> character == '/' } + 1

private fun expectedDirectories(manifest: ArchiveManifest): Set<String> = buildSet {
    manifest.directories.forEach { directory ->
        add(directory.relativePath.value)
        addParentPaths(directory.relativePath.value)
    }
    manifest.files.forEach { file -> addParentPaths(file.relativePath.value) }
}

/**
 * For "a/b/c.txt" this adds "a/b" and then "a". Stopping at slash > 0 means a leading slash never
 * adds an empty path.
 */
private fun MutableSet<String>.addParentPaths(relative: String) {
    var slash = relative.lastIndexOf('/')
    while (slash > 0) {
        add(relative.substring(0, slash))
        slash = relative.lastIndexOf('/', slash - 1)
    }
}

private fun resolvePortable(root: Path, relative: String): Path {
    val resolved =
        PortableRelativePath.parse(relative).value
            .split('/')
            .fold(root) { current, segment -> current.resolve(segment) }
            .toAbsolutePath()
            .normalize()
    // Rejects a path that leaves root after normalizing, or that is root itself. root must already
    // be absolute and normalized for startsWith to match.
    require(resolved.startsWith(root) && resolved != root)
    return resolved
}

private fun portableRelative(root: Path, path: Path): String {
    val relative =
        root.relativize(path.toAbsolutePath().normalize()).joinToString("/") { it.toString() }
    // Rejects paths that are not valid portable relative paths.
    PortableRelativePath.parse(relative)
    return relative
}

private fun hashFile(path: Path, onBytesRead: (Long) -> Unit): String {
    val before = ArchivePathSafety.requireExistingRegularFile(path)
    val digest = MessageDigest.getInstance("SHA-256")
    // NOFOLLOW_LINKS keeps the read on the file itself, even if it is swapped for a link after the
    // first check.
    FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS).use { channel ->
        val buffer = ByteBuffer.allocate(256 * 1024)
        while (true) {
            buffer.clear()
            val read = channel.read(buffer)
            if (read < 0) break
            // A zero-byte read is not end of stream, so the loop reads again.
            if (read == 0) continue
            digest.update(buffer.array(), 0, read)
            onBytesRead(read.toLong())
        }
    }
    val after = ArchivePathSafety.requireExistingRegularFile(path)
    // Size, modified time and file key must be the same after reading. Otherwise the digest may
    // mix old and new contents, so it is refused.
    require(sameBasicIdentity(before, after))
    return Sha256Digest.parse(digest.digest().toLowerHex()).value
}

private fun sameBasicIdentity(first: BasicFileAttributes, second: BasicFileAttributes): Boolean =
    first.isRegularFile == second.isRegularFile &&
        first.size() == second.size() &&
        first.lastModifiedTime() == second.lastModifiedTime() &&
        first.fileKey() == second.fileKey()

private fun bindingDigest(vararg values: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
    values.forEach { value -> digest.updateCanonicalText(value) }
    return digest.digest().toLowerHex()
}

/**
 * A 4-byte big-endian length goes before each value. This keeps ("ab","c") and ("a","bc") from
 * hashing the same.
 */
private fun MessageDigest.updateCanonicalText(value: String) {
    val bytes = value.toByteArray()
    update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array())
    update(bytes)
}

/**
 * Writes the value as 8 big-endian bytes.
 */
private fun MessageDigest.updateLong(value: Long) {
    update(ByteBuffer.allocate(Long.SIZE_BYTES).putLong(value).array())
}

private fun appliedReceiptName(digest: Sha256Digest): String {
    return "${digest.value}.applied"
}

private fun writeNewFile(path: Path, bytes: ByteArray) {
    FileChannel.open(
        path,
        StandardOpenOption.CREATE_NEW,
        StandardOpenOption.WRITE,
        LinkOption.NOFOLLOW_LINKS,
    ).use { channel ->
        val buffer = ByteBuffer.wrap(bytes)
        // One write may not take the whole buffer, so it repeats until the buffer is empty.
        while (buffer.hasRemaining()) channel.write(buffer)
        // Flushes data and metadata before the channel closes.
        channel.force(true)
    }
}

private fun forceDirectory(path: Path) {
    FileChannel.open(path, StandardOpenOption.READ).use { channel -> channel.force(true) }
}

/**
 * Masking with 0xff turns byte -1 into "ff", not a negative value.
 */
private fun ByteArray.toLowerHex(): String = joinToString("") { byte -> "%02x".format(byte.toInt() and 0xff) }

private fun openFailed(
    code: GameArchiveMaterializationFailureCode,
    retryable: Boolean,
): GameArchiveIncrementalMaterializationOpenResult.Failed =
    GameArchiveIncrementalMaterializationOpenResult.Failed(code, retryable)

private fun objectStateFailed(
    code: GameArchiveMaterializationFailureCode,
    retryable: Boolean,
): GameArchiveObjectMaterializationState.Failed =
    GameArchiveObjectMaterializationState.Failed(code, retryable)

private fun objectFailed(
    code: GameArchiveMaterializationFailureCode,
    retryable: Boolean,
): GameArchiveObjectMaterializationResult.Failed =
    GameArchiveObjectMaterializationResult.Failed(code, retryable)

private fun failed(
    code: GameArchiveMaterializationFailureCode,
    retryable: Boolean,
): GameArchiveMaterializationResult.Failed =
    GameArchiveMaterializationResult.Failed(
        code = code,
        retryable = retryable,
    )
