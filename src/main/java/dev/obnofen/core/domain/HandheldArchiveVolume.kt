/*
 * One archive file, its position starting at 1, and its size in bytes.
 */
package dev.obnofen.core.domain

import java.io.File

data class HandheldArchiveVolume(
    val file: File,
    val volumeIndex: Int,
    val sizeBytes: Long
)
