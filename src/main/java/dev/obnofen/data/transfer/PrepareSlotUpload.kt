/*
 * Builds a resumable upload request for one archive object at the layout location derived from its
 * stored SHA-256, runs it, and feeds a verified result into the pipelined progress state guarded
 * by eventLock. That state, partialByIndex, committedStoredBytes and completedPrefix, is shared
 * with other slots, and this function touches it only through emitPipelined.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.archive.ArchiveObject
import dev.obnofen.core.backup.provider.ArchiveByteSource
import dev.obnofen.core.backup.provider.GameArchiveLayoutV1
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/**
 * 上傳單一對象；驗證成功時發出 REMOTE_READBACK 事件，無論成功或失敗都會完成 readbackOrDone。
 */
internal suspend fun prepareSlotUpload(
    uploader: ResumableArchiveObjectUploader,
    executor: GameArchivePublishExecutor,
    request: LazyGameArchivePublishRequest,
    item: ArchiveObject,
    source: ArchiveByteSource,
    index: Int,
    readbackOrDone: CompletableDeferred<Unit>,
    eventLock: Any,
    partialByIndex: MutableMap<Int, Long>,
    committedStoredBytes: Ref.LongRef,
    scope: CoroutineScope,
    completedPrefix: Ref.IntRef,
): ResumableArchiveObjectResult {
    try {
        val transferRequest = executor.uploadRequest(
            request.publicationTaskId,
            request.scope,
            request.rootContext,
            GameArchiveLayoutV1.archiveObject(item.storedSha256),
            source,
        ).copy(
            archiveObject = item,
            decoder = request.decoder,
        )
        return uploader.execute(transferRequest).also { result ->
            if (result is ResumableArchiveObjectResult.Verified) {
                emitPipelined(
                    eventLock,
                    partialByIndex,
                    committedStoredBytes,
                    executor,
                    completedPrefix,
                    LazyPublishPhase.REMOTE_READBACK,
                    index,
                    item.storedSizeBytes,
                    null,
                    result.checkpoint.confirmedBytes,
                    ArchiveObjectTransferPhase.SUCCEEDED,
                )
            }
        }
    } finally {
        // Completing in finally releases the waiter even on failure or cancellation; if the
        // deferred is already complete, complete just returns false.
        readbackOrDone.complete(Unit)
    }
}
