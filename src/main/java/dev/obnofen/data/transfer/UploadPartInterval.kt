/*
 * Uploads the parts from index start up to end, excluding end, running at most maximumInFlight
 * uploads at once on Dispatchers.IO. Uploads are collected in the order they finish using select.
 * Each result is checked and stored at its index in the shared receipts array, and each success
 * starts the next part. The first failure stops the loop. Any uploads still running are cancelled
 * and joined, and then the failure, or null, is returned.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchivePartDescriptor
import dev.obnofen.core.backup.provider.OpaqueProviderToken
import dev.obnofen.core.backup.provider.ProviderCallResult
import dev.obnofen.core.backup.provider.UploadedArchivePart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * receipts must have a slot for every index below end. If maximumInFlight is zero or negative, no
 * upload starts and the function returns null.
 */
internal suspend fun CoroutineScope.uploadPartInterval(
    start: Int,
    parts: List<ArchivePartDescriptor>,
    receipts: Array<UploadedArchivePart?>,
    end: Int,
    maximumInFlight: Int,
    bufferCopies: Int,
    uploader: ResumableArchiveObjectUploader,
    request: ResumableArchiveUploadRequest,
    uploadToken: OpaqueProviderToken,
    partBytes: Long,
): ArchiveTransferFailure? {
    // A linked map keeps insertion order, so when several uploads are already done, the biased
    // select takes the lowest started index first.
    val active = linkedMapOf<Int, Deferred<ProviderCallResult<UploadedArchivePart>>>()
    var next = start
    var failure: ArchiveTransferFailure? = null
    var callerCancellation: Throwable? = null
    try {
        // Starts part uploads until the interval is exhausted or maximumInFlight are running.
        fun fillWindow() {
            while (next < end && active.size < maximumInFlight) {
                // Post-increment claims the current index before advancing, so each index in the
                // range is started exactly once.
                val partIndex = next++
                active[partIndex] = async(Dispatchers.IO) {
                    FillWindowBlock(
                        parts = parts,
                        index = partIndex,
                        bufferCopies = bufferCopies,
                        uploader = uploader,
                        request = request,
                        uploadToken = uploadToken,
                        partBytes = partBytes,
                    )(this)
                }
            }
        }
        fillWindow()
        while (active.isNotEmpty()) {
            val (partIndex, result) = select {
                active.forEach { (index, deferred) ->
                    deferred.onAwait { index to it }
                }
            }
            active.remove(partIndex)
            when (result) {
                is ProviderCallResult.Failure -> {
                    failure = ArchiveTransferFailure(
                        ArchiveTransferFailureCode.PROVIDER,
                        result.failure.retryable,
                        result.failure,
                    )
                    break
                }
                is ProviderCallResult.Success -> {
                    // A receipt for a different descriptor, or a slot that is already filled, is a
                    // non-retryable integrity failure. For example, if index 3 returns part 4's
                    // descriptor, the whole interval stops.
                    if (result.value.part != parts[partIndex] || receipts[partIndex] != null) {
                        failure = ArchiveTransferFailure(
                            ArchiveTransferFailureCode.INTEGRITY_FAILED,
                            false,
                        )
                        break
                    } else {
                        receipts[partIndex] = result.value
                        // One upload has just finished, so this starts at most one replacement.
                        fillWindow()
                    }
                }
            }
        }
    } catch (error: Throwable) {
        // This holds any throwable, including the caller's cancellation or an exception thrown by
        // onAwait.
        callerCancellation = error
    }
    // Remaining uploads are cancelled and awaited even when this coroutine itself is cancelled.
    active.values.forEach(Deferred<*>::cancel)
    withContext(NonCancellable) { JoinWorkers(active)(this) }
    // The throwable is rethrown only after cleanup, so the caller still receives the original
    // exception.
    callerCancellation?.let { throw it }
    return failure
}
