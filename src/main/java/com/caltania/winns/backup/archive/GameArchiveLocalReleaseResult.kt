/*
 * Outcomes of a local release: Completed and Partial report bytes already deleted, while Pending,
 * Partial and Failed carry a reason string.
 */
package com.caltania.winns.backup.archive

sealed interface GameArchiveLocalReleaseResult {
    data object NotRequested : GameArchiveLocalReleaseResult
    data class Pending(val reason: String) : GameArchiveLocalReleaseResult
    data class Completed(val deletedBytes: Long, val retainedFileCount: Int) : GameArchiveLocalReleaseResult
    data class Partial(val deletedBytes: Long, val reason: String) : GameArchiveLocalReleaseResult
    data class Failed(val reason: String) : GameArchiveLocalReleaseResult
}
