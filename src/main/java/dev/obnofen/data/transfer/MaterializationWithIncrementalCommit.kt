/*
 * Produces the materialization result for a restore as a coroutine block that ignores its scope.
 * It prefers committing the incremental session and otherwise runs a full materialization over
 * every stored object.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.ArchiveObjectId
import dev.obnofen.core.backup.archive.ArchiveManifest
import dev.obnofen.core.backup.archive.ArchiveObject

import java.util.LinkedHashMap

import kotlinx.coroutines.CoroutineScope

internal class MaterializationWithIncrementalCommit(
    private val incrementalSession: GameArchiveIncrementalMaterializationSession?,
    private val request: GameArchiveRestoreRequest,
    private val manifest: ArchiveManifest,
    private val stored: LinkedHashMap<ArchiveObjectId, VerifiedStoredArchiveObject>,
) : suspend (CoroutineScope) -> GameArchiveMaterializationResult {

    /**
     * The full materialize call runs whenever the left side of the elvis is null, which includes
     * having no incremental session; the stored map keeps object ids in insertion order.
     */
    override suspend fun invoke(scope: CoroutineScope): GameArchiveMaterializationResult =
        incrementalSession?.commit() ?: request.materializer.materialize(
            GameArchiveMaterializationRequest(
                restoreTaskId = request.restoreTaskId,
                manifest = manifest,
                storedObjects = stored,
            ),
        )
}
