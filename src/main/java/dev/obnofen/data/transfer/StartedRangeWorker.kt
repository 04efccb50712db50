/*
 * Builds a deferred action that downloads one byte range through the streaming provider into the
 * given sink and times the call. Nothing runs until the returned lambda is invoked. The
 * first-write stamp is read only after the download returns, so it reflects writes made during
 * that call when the same counter is shared with the sink.
 */
package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.ArchiveByteRange
import dev.obnofen.core.backup.provider.ArchiveByteSink
import dev.obnofen.core.backup.provider.ArchiveRangeDownloadRequest
import dev.obnofen.core.backup.provider.RemoteArchiveObject
import dev.obnofen.core.backup.provider.StreamingGameArchiveProviderPort

import java.util.concurrent.atomic.AtomicLong

/**
 * Object key, version, size and provider checksums come from the remote object, while context,
 * expected hash and scope come from the request.
 */
internal fun startedRangeWorker(
    provider: StreamingGameArchiveProviderPort,
    request: ResumableArchiveDownloadRequest,
    remote: RemoteArchiveObject,
    range: ArchiveByteRange,
    observedSink: ArchiveByteSink,
    firstPositiveWriteNanos: AtomicLong,
): suspend () -> StreamingRangeReply = {
    val started = System.nanoTime()
    val result = provider.downloadRangeStreaming(
        ArchiveRangeDownloadRequest(
            request.context,
            remote.objectKey,
            remote.version,
            remote.sizeBytes,
            request.expectedSha256,
            remote.providerChecksums,
            range,
            observedSink,
            request.scope,
        ),
    )
    StreamingRangeReply(
        result,
        started,
        // Only reported once a positive write has been observed.
        firstPositiveWriteNanos.get().takeIf { it > 0L },
        System.nanoTime(),
    )
}
