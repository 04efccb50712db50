/*
 * Classifies one filesystem path by reading its basic attributes without following links, so a
 * symbolic link is reported as a link rather than as its target.
 */
package com.caltania.winns.save

import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

object NioSavePathProbe : SavePathProbe {
    override fun inspect(path: Path): SavePathNode = try {
        val attributes = Files.readAttributes(path, BasicFileAttributes::class.java, LinkOption.NOFOLLOW_LINKS)
        when {
            attributes.isSymbolicLink -> SavePathNode.SYMBOLIC_LINK
            attributes.isDirectory -> SavePathNode.DIRECTORY
            attributes.isRegularFile -> SavePathNode.REGULAR_FILE
            else -> SavePathNode.OTHER
        }
    } catch (_: NoSuchFileException) {
        // An absent path is MISSING, while any other failure, such as denied access, becomes
        // INACCESSIBLE instead of propagating.
        SavePathNode.MISSING
    } catch (_: Exception) {
        SavePathNode.INACCESSIBLE
    }
}
