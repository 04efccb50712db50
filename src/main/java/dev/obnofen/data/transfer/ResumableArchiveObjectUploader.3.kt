package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.ProviderFailure
import dev.obnofen.core.backup.provider.ProviderFailureCode
import dev.obnofen.core.backup.provider.RemoteArchiveQuery
import dev.obnofen.core.backup.provider.RemoteArchiveQueryResult
import dev.obnofen.core.backup.provider.UploadedArchivePart
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class ResumableArchiveObjectUploader(
    private val provider: GameArchiveProviderPort,
    private val commitReconciliationPolicy: ArchiveCommitReconciliationPolicy =
        ArchiveCommitReconciliationPolicy(),
    private val commitReconciliationDelay: suspend (Long) -> Unit = { delay(it) },
) {
    // Uploads the parts in [startPartNumber, endPartNumber) with at most maxInFlightParts workers,
    // storing each receipt at the part's index.
    private suspend fun uploadPartInterval(
        request: ResumableArchiveUploadRequest,
        uploadId: String,
        parts: List<ArchiveEncodedPart>,
        receipts: Array<UploadedArchivePart?>,
        startPartNumber: Int,
        endPartNumber: Int,
        partBytes: Long,
        maxInFlightParts: Int,
        copyBufferBytes: Int,
    ) = coroutineScope {
        // The channel is unbounded, so trySend never rejects an index. Closing it lets each
        // worker's loop end once the queue is drained.
        val work = Channel<Int>(capacity = Channel.UNLIMITED)
        for (index in startPartNumber until endPartNumber) {
            work.trySend(index)
        }
        work.close()
        // Never starts more workers than there are parts. An empty interval starts none.
        repeat(maxInFlightParts.coerceAtMost(endPartNumber - startPartNumber)) {
            launch {
                for (index in work) {
                    // Parts that already have a receipt are skipped, which lets an interrupted
                    // upload resume.
                    if (receipts[index] != null) continue
                    val part = parts[index]
                    val offset = index.toLong() * partBytes
                    // The final part is shorter: with expectedByteLength 10 and partBytes 4, index
                    // 2 gets offset 8 and length 2.
                    val length = (request.expectedByteLength - offset).coerceAtMost(partBytes)
                    // Each index is queued once, so only one worker ever writes a given slot.
                    receipts[index] =
                        retryResumablePartUploadWhileActive(
                            metadata = part.descriptor,
                            offset = offset,
                            content = { input -> request.encodePart(input, length, copyBufferBytes) },
                            upload = { sourceBytes, authenticationTag ->
                                provider.uploadPart(
                                    context = request.context,
                                    uploadId = uploadId,
                                    scope = request.scope,
                                    part = part.descriptor,
                                    offset = offset,
                                    contentLength = length,
                                    content = sourceBytes,
                                    authenticationTag = authenticationTag,
                                )
                            },
                        )
                    cooperateBeforeNextProviderCall()
                }
            }
        }
    }

    private suspend fun reconcileCommit(request: ResumableArchiveUploadRequest): CommitReconciliation {
        var attempt = 0
        // With zero maximumAttempts this pending failure is returned without any query.
        var terminalFailure = reconciliationPendingFailure()
        while (attempt < commitReconciliationPolicy.maximumAttempts) {
            when (val result = provider.query(RemoteArchiveQuery(request.context, request.objectKey, request.scope))) {
                is ProviderCallResult.Success -> when (val value = result.value) {
                    is RemoteArchiveQueryResult.Found -> return CommitReconciliation.Found(value.remoteObject)
                    // Missing replaces any earlier failure, so the result reports what the latest
                    // query saw.
                    RemoteArchiveQueryResult.Missing -> terminalFailure = reconciliationPendingFailure()
                }

                is ProviderCallResult.Failure -> {
                    terminalFailure = result.failure
                    // A non-retryable failure ends reconciliation at once.
                    if (!result.failure.retryable) return CommitReconciliation.Unconfirmed(result.failure)
                }
            }
            // Attempts beyond the end of retryDelaysMillis query again with no pause.
            if (attempt < commitReconciliationPolicy.retryDelaysMillis.size) {
                commitReconciliationDelay(commitReconciliationPolicy.retryDelaysMillis[attempt])
            }
            attempt += 1
        }
        return CommitReconciliation.Unconfirmed(terminalFailure)
    }

    private fun reconciliationPendingFailure(): ProviderFailure =
        ProviderFailure(ProviderFailureCode.SERVICE_UNAVAILABLE, retryable = true)
}
