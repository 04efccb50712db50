/*
 * Classifies filesystem entries without following symbolic links and walks path chains one
 * component at a time. inspect reads basic attributes with NOFOLLOW_LINKS and maps the entry to a
 * PathInspection. A file becomes RegularFile only with a file key, a readable unix:nlink of
 * exactly 1 and a non-negative size. The two chain methods call inspect on each prefix from the
 * root downward and stop at the first disallowed result, so a link or special file anywhere on the
 * way ends the walk.
 */
package dev.obnofen.data.save.scan

import dev.obnofen.data.save.scan.PathInspection.Directory
import dev.obnofen.data.save.scan.PathInspection.Missing
import dev.obnofen.data.save.scan.PathInspection.MultipleHardLinks
import dev.obnofen.data.save.scan.PathInspection.RegularFile
import dev.obnofen.data.save.scan.PathInspection.Special
import dev.obnofen.data.save.scan.PathInspection.SymbolicLink
import dev.obnofen.data.save.scan.PathInspection.Unavailable
import dev.obnofen.data.save.scan.PathInspection.UnverifiableIdentity
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

internal object FileSafety {
    fun inspect(path: Path): PathInspection = try {
        // Because links are not followed, a symlink reports itself, which is why isSymbolicLink is
        // tested before isDirectory.
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        when {
            attributes.isSymbolicLink -> SymbolicLink
            attributes.isDirectory -> Directory
            // An entry that is neither a symlink, a directory nor a regular file, such as a device
            // or pipe, is Special.
            !attributes.isRegularFile -> Special
            else -> attributes.fileKey()?.let { key ->
                // Without POSIX metadata this type cannot prove single-link authority, so fail closed.
                val links = try {
                    (
                        Files.getAttribute(
                            path,
                            "unix:nlink",
                            LinkOption.NOFOLLOW_LINKS,
                        ) as Number
                        ).toLong()
                } catch (_: UnsupportedOperationException) {
                    return UnverifiableIdentity
                } catch (_: IllegalArgumentException) {
                    return UnverifiableIdentity
                }
                when {
                    // A file with two hard links reports MultipleHardLinks even though it is
                    // otherwise regular.
                    links != 1L -> MultipleHardLinks
                    attributes.size() < 0 -> UnverifiableIdentity
                    else -> RegularFile(
                        StableFileIdentity(
                            sizeBytes = attributes.size(),
                            modifiedAt = attributes.lastModifiedTime(),
                            fileKey = key,
                        ),
                    )
                }
            } ?: UnverifiableIdentity
        }
    } catch (_: NoSuchFileException) {
        // NoSuchFileException is a subclass of IOException, so it must be caught first to yield
        // Missing instead of Unavailable.
        Missing
    } catch (exception: IOException) {
        Unavailable(exception)
    } catch (exception: SecurityException) {
        // Wrapping keeps Unavailable carrying a single IOException type.
        Unavailable(IOException("Filesystem access denied", exception))
    }

    /**
     * Every ancestor from filesystem root to [directory] must be a real directory. Returns the first
     * other inspection found, or null when the whole chain consists of directories.
     */
    fun inspectAbsoluteDirectoryChain(directory: Path): PathInspection? {
        // Throws IllegalArgumentException unless the path is absolute and already normalized.
        require(directory.isAbsolute && directory == directory.toAbsolutePath().normalize())
        // A path without a root cannot be walked from the top, so it is reported as Special.
        val root = directory.root ?: return Special
        inspect(root).takeIf { it != Directory }?.let { return it }
        var walked = root
        // For /a/b this inspects /, then /a, then /a/b.
        root.relativize(directory).forEach { component ->
            walked = walked.resolve(component)
            inspect(walked).takeIf { it != Directory }?.let { return it }
        }
        return null
    }

    /**
     * Verifies a restore write path without following any component. A missing component ends the
     * check; any other component must be a directory for intermediates or a regular file at the leaf.
     */
    fun inspectPathChain(root: Path, target: Path): PathInspection? {
        // Throws IllegalArgumentException unless both paths are absolute and target lies under
        // root.
        require(root.isAbsolute && target.isAbsolute && target.startsWith(root))
        inspect(root).takeIf { it != Directory }?.let { return it }
        var current = root
        val components = root.relativize(target).toList()
        // With root /r and target /r/d/f.sav, /r and /r/d must be directories; a regular file at
        // /r/d returns Special.
        components.forEachIndexed { index, component ->
            current = current.resolve(component)
            when (val inspection = inspect(current)) {
                // Nothing can exist beyond a missing component, so later components are not
                // inspected, and the caller gets Missing, not null.
                Missing -> return Missing
                SymbolicLink, Special, MultipleHardLinks, UnverifiableIdentity, is Unavailable -> {
                    return inspection
                }
                // A directory passes at any position, including the leaf.
                Directory -> Unit
                is RegularFile -> if (index != components.lastIndex) return Special
            }
        }
        // null means every component exists and passed its check.
        return null
    }
}
