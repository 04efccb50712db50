package com.caltania.winns.backup.archive

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.util.Locale

object ArchivePathSafety {
    private val BROAD_C_ROOT_NAMES = setOf(
        "windows",
        "users",
        "programdata",
        "program files",
        "program files (x86)",
    )

    fun requireExistingRegularFile(path: Path): BasicFileAttributes {
        // NOFOLLOW_LINKS reports a link itself rather than its target, so a link to a regular file
        // is rejected.
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(attributes.isRegularFile && !attributes.isSymbolicLink) { "Expected a non-symbolic regular file" }
        return attributes
    }

    fun requireExistingDirectory(path: Path): BasicFileAttributes {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        require(attributes.isDirectory && !attributes.isSymbolicLink) { "Expected a non-symbolic directory" }
        return attributes
    }

    /**
     * Fails if [path] or any of its parents, up to and including [stopAtInclusive],
     * is a symbolic link. When [stopAtInclusive] is given, [path] must lie under it.
     */
    fun requireNoSymlinkComponents(
        path: Path,
        stopAtInclusive: Path? = null,
    ) {
        val normalized = path.toAbsolutePath().normalize()
        val stop = stopAtInclusive?.toAbsolutePath()?.normalize()
        // A path outside the anchor fails before any filesystem check.
        require(stop == null || normalized.startsWith(stop))
        var cursor: Path? = normalized
        while (cursor != null) {
            check(!Files.isSymbolicLink(cursor)) { "Symbolic path component" }
            // The anchor itself is checked before stopping.
            if (cursor == stop) return
            cursor = cursor.parent
        }
        // Reached only without an anchor, once every ancestor up to the root passed.
        require(stop == null) { "Required path anchor was not reached" }
    }

    /**
     * Returns true if [candidate] lies strictly inside [driveRoot], is not the
     * container root or one of [broadRoots], and, on drive C, is not a top-level
     * system folder such as `Windows` or `Program Files`.
     */
    fun isNarrowGameRoot(
        candidate: Path,
        driveRoot: Path,
        containerRoot: Path,
        driveC: Boolean,
        broadRoots: Set<Path>,
    ): Boolean {
        val root = candidate.toAbsolutePath().normalize()
        val drive = driveRoot.toAbsolutePath().normalize()
        val container = containerRoot.toAbsolutePath().normalize()
        // Example: with drive /c, /c itself and the container root are rejected, while /c/Games
        // may pass.
        if (!root.startsWith(drive) || root == drive || root == container || root.parent == null) return false
        if (root in broadRoots.mapTo(mutableSetOf()) { it.toAbsolutePath().normalize() }) return false
        // Only direct children of drive C match, case-insensitively: /c/Program Files fails,
        // /c/Games/Program Files passes.
        if (driveC && root.parent == drive && root.fileName.toString().lowercase(Locale.ROOT) in BROAD_C_ROOT_NAMES) return false
        return true
    }
}
