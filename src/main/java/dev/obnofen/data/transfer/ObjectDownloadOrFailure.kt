/*
 * Downloads one archive object in the foreground, not as a prefetch, and turns expected failures
 * into a Failed result instead of throwing. The shared refs for the active download index and
 * prefix go to the executor unchanged. The confirmed-so-far counter is read only when the block is
 * invoked.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveObject

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

internal class ObjectDownloadOrFailure(
    private val nextIndex: Int,
    private val next: ArchiveObject,
    private val confirmedSoFar: Ref.LongRef,
    private val executor: GameArchiveRestoreExecutor,
    private val activeDownloadIndex: Ref.IntRef,
    private val activeDownloadPrefix: Ref.ObjectRef<Long?>,
    private val request: GameArchiveRestoreRequest,
    private val payloadDownloader: ResumableArchiveObjectDownloader,
) : suspend (CoroutineScope) -> ArchiveObjectRestoreDownload {

    override suspend fun invoke(scope: CoroutineScope): ArchiveObjectRestoreDownload =
        try {
            // Because confirmedSoFar.element is read here, updates made before invocation are
            // seen, but later updates are not.
            executor.downloadObject(
                nextIndex = nextIndex,
                next = next,
                prefetch = false,
                activeDownloadIndex = activeDownloadIndex,
                activeDownloadPrefix = activeDownloadPrefix,
                confirmedSoFar = confirmedSoFar.element,
                request = request,
                payloadDownloader = payloadDownloader,
            )
        } catch (space: ArchiveRestoreStorageSpaceRequiredException) {
            // A storage-space shortage becomes a staging-space failure that carries this object's
            // id and the space reported by the exception.
            ArchiveObjectRestoreDownload.Failed(
                failure = executor.stagingSpaceFailure(next.objectId, space.space),
            )
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that the generic Exception branch below cannot swallow
            // it and turn a cancelled coroutine into a failed download.
            throw error
        } catch (error: Exception) {
            // Any other exception is reported as a retryable local I/O materialization failure.
            ArchiveObjectRestoreDownload.Failed(
                failure = executor.materializationFailure(
                    code = GameArchiveMaterializationFailureCode.LOCAL_IO,
                    retryable = true,
                ),
            )
        }
}
