/*
 * Holds a restore destination that passed the adapter's checks, along with the task, backup, game
 * and target it belongs to, the drive and container roots, a drive C flag, broad roots and
 * optional bookmarks. Because the constructor and every field are internal, only code in this
 * module can create one or read it.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.BackupId
import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.model.GameId
import java.nio.file.Path

/**
 * Marker produced by the destination adapter. Its details stay module-internal and the
 * destination is redacted from [toString].
 */
class CaltaniaArchiveDestinationAuthorization internal constructor(
    internal val restoreTaskId: TransferTaskId,
    internal val backupId: BackupId,
    internal val gameId: GameId,
    internal val targetId: String,
    internal val destination: Path,
    internal val driveRoot: Path,
    internal val containerRoot: Path,
    internal val driveC: Boolean,
    internal val broadRoots: Set<Path>,
    internal val restoreDestinationBinding: GameArchiveRestoreDestinationBinding? = null,
    internal val driveRootBookmark: String? = null,
    internal val destinationParentBookmark: String? = null,
    internal val directoryBookmarks: RestoreDirectoryBookmarkProvider =
        RestoreDirectoryBookmarkProvider(::directoryBookmark)
) {
    /**
     * Only the task id is printed. Paths, roots and bookmarks are left out, so logging an
     * authorization never shows where a restore writes.
     */
    override fun toString(): String = "CaltaniaArchiveDestinationAuthorization(" +
        "task=${restoreTaskId.value}, destination=[REDACTED])"
}
