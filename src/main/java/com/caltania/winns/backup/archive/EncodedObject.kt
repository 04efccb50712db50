/*
 * Pairs a temporary file path with its archive object record and its part descriptors.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import java.nio.file.Path

private data class EncodedObject(
    val temporary: Path,
    val record: ArchiveObject,
    val parts: List<ArchivePartDescriptor>,
)
