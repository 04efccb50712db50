/*
 * Pairs a source entry's path and portable relative path with its recorded identity, so the path
 * can later be rechecked against root for symlink components and for any change in identity.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.PortableRelativePath
import java.nio.file.Path

internal data class SourceEntrySnapshot(
    val path: Path,
    val relativePath: PortableRelativePath,
    val identity: SourceFileIdentity,
) {
    fun requireUnchanged(root: Path) {
        // Planning failures from the checks are rethrown as they are; any other exception, such as
        // an I/O error on a vanished file, is reported as SOURCE_CHANGED.
        try {
            ArchivePathSafety.requireNoSymlinkComponents(path, root)
            if (SourceFileIdentity.read(path) != identity) {
                rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
            }
        } catch (failure: ArchivePlanningException) {
            throw failure
        } catch (_: Exception) {
            rejectPlan(CaltaniaGameArchivePlanFailure.SOURCE_CHANGED)
        }
    }
}
