package dev.obnofen.data.save.scan

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.data.save.authorization.AuthorizedSaveScanPlan

import java.nio.file.Path

/**
 * A regular file the scanner found under an authorized plan, with the identity it had then.
 */
data class ScannedSaveFile internal constructor(
    val plan: AuthorizedSaveScanPlan,
    val sourcePath: Path,
    val logicalPath: PortableRelativePath,
    val identity: StableFileIdentity,
)
