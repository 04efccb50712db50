/*
 * Immutable snapshot of extraction state passed to progress callbacks; remainingSeconds defaults
 * to -1 for unknown, and error carries a failure.
 */
package com.caltania.winns.archive

data class ExtractionProgress(
    val percent: Float,
    val currentFileName: String,
    val extractedBytes: Long,
    val totalArchiveBytes: Long,
    val freedBytes: Long,
    val deletedVolumesCount: Int,
    val speedBytesPerSec: Long = 0L,
    val remainingSeconds: Long = -1L,
    val isFinished: Boolean = false,
    val error: Throwable? = null
)
