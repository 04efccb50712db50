/*
 * Outcome of reading a save-operation checkpoint. Only Found carries one, and its constructor and
 * copy stay internal.
 */
package com.caltania.winns.backup.save

internal sealed interface OssSaveCheckpointReadResult {
    data object Missing : OssSaveCheckpointReadResult
    @ConsistentCopyVisibility data class Found internal constructor(
        val checkpoint: OssSaveOperationCheckpoint,
    ) : OssSaveCheckpointReadResult
    data object Corrupt : OssSaveCheckpointReadResult
    data object Unavailable : OssSaveCheckpointReadResult
}
