/*
 * Holds one storage-space shortfall for a task: the volume, its required and available byte
 * counts, the phase, a creation time and a dismissed flag.
 */
package com.caltania.winns.storage

import java.nio.file.Path

data class StorageSpaceRequest(
    val taskId: String,
    val title: String,
    val volumePath: Path,
    val requiredBytes: Long,
    val availableBytes: Long,
    val phase: StorageSpacePhase,
    val createdAtEpochMillis: Long,
    val dismissed: Boolean = false,
)
