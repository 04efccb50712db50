package dev.obnofen.data.save.scan

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.data.save.authorization.AuthorizedSaveScanPlan

import java.nio.file.Path

/**
 * Only code inside this class can call the constructor.
 */
data class ScannedSaveFile private constructor(
    val plan: AuthorizedSaveScanPlan,
    val sourcePath: Path,
    val logicalPath: PortableRelativePath,
    val identity: StableFileIdentity,
)
