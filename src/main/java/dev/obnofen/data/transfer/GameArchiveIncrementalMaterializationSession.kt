/*
 * Destination-side contract for incremental restore. Implementations report each object's current
 * state, may offer a prefetch space budget, apply verified stored objects and produce the final
 * materialization result on commit.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveObject

/** Destination-owned materialization state machine. */
interface GameArchiveIncrementalMaterializationSession {
    suspend fun inspectObject(archiveObject: ArchiveObject): GameArchiveObjectMaterializationState
    /**
     * The default returns null, so implementations that do not override this offer no prefetch
     * budget.
     */
    suspend fun prefetchBudget(
        fromObject: ArchiveObject,
    ): GameArchiveMaterializationSpaceBudget? =
        null

    suspend fun applyObject(
        storedObject: VerifiedStoredArchiveObject,
    ): GameArchiveObjectMaterializationResult

    suspend fun commit(): GameArchiveMaterializationResult
}
