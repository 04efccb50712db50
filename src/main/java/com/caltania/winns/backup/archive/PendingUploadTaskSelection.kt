/*
 * Three-way selection result: Reuse carries an existing TransferTask, while Allocate and Ambiguous
 * carry no payload.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.task.TransferTask

sealed interface PendingUploadTaskSelection {
    data class Reuse(
        val task: TransferTask,
    ) : PendingUploadTaskSelection

    data object Allocate : PendingUploadTaskSelection

    data object Ambiguous : PendingUploadTaskSelection
}
