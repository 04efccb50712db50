/*
 * A materialization port that can also open an incremental materialization from its own request
 * type.
 */
package dev.obnofen.data.transfer

interface IncrementalGameArchiveMaterializationPort : GameArchiveMaterializationPort {
    suspend fun openIncremental(request: GameArchiveIncrementalMaterializationRequest): GameArchiveIncrementalMaterializationOpenResult
}
