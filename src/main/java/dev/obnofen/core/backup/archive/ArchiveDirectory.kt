/*
 * Describes one directory entry in an archive, checked on construction so that only version-1
 * records with absent or non-negative timestamps can exist.
 */
package dev.obnofen.core.backup.archive

import dev.obnofen.core.backup.PortableRelativePath

data class ArchiveDirectory(
    val recordVersion: Int = 1,
    val logicalRoot: ArchiveLogicalRoot,
    val relativePath: PortableRelativePath,
    val modifiedAtEpochMillis: Long? = null,
    val windowsAttributes: Set<ArchiveWindowsAttribute> = emptySet()
) {
    init {
        require(recordVersion == 1) {
            "Unsupported ArchiveDirectory record version"
        }
        // A null timestamp passes unchecked, and zero is accepted.
        require(modifiedAtEpochMillis == null || modifiedAtEpochMillis >= 0L) {
            "Archive directory timestamp cannot be negative"
        }
    }

    companion object
}
