/*
 * Outcomes of a control request on an archive transfer task: accepted with the resulting task, or
 * one of three refusals.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.task.TransferTask

sealed interface GameArchiveTaskControlResult {
    data class Accepted(val task: TransferTask) : GameArchiveTaskControlResult
    data object Stale : GameArchiveTaskControlResult
    data object StorageUnavailable : GameArchiveTaskControlResult
    data object Rejected : GameArchiveTaskControlResult
}
