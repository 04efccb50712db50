package dev.obnofen.data.save.restore

import dev.obnofen.core.backup.PortableRelativePath
import java.nio.file.Path

/** Conservatively validated snapshot entry that can be restored only to [destinationPath]. */
data class BoundSaveRestorePath(
    val relativePath: PortableRelativePath,
    private val ruleId: String,
    val allowedRoot: Path,
    val destinationPath: Path,
)
