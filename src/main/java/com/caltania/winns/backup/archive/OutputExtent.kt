/*
 * Pairs an archive extent with the archive file it belongs to.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.archive.ArchiveExtent
import dev.obnofen.core.backup.archive.ArchiveFile

internal data class OutputExtent(val file: ArchiveFile, val extent: ArchiveExtent)
