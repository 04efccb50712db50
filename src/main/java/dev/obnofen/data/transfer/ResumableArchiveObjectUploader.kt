package dev.obnofen.data.transfer

import dev.obnofen.core.backup.provider.GameArchiveProviderPort
import kotlinx.coroutines.delay

/*
 * Uploads an archive object in resumable steps and reports the timing of each upload.
 */
class ResumableArchiveObjectUploader(
    private val provider: GameArchiveProviderPort,
    private val checkpoints: ArchiveTransferCheckpointStore,
    private val observer: ArchiveTransferProgressObserver = ArchiveTransferProgressObserver { },
    private val nowEpochMillis: () -> Long = { System.currentTimeMillis() },
    private val bufferBytes: Int = 256 * 1024,
    private val commitReconciliationPolicy: ArchiveCommitReconciliationPolicy =
        ArchiveCommitReconciliationPolicy(),
    private val commitReconciliationDelay: suspend (Long) -> Unit = { delay(it) },
    private val timingObserver: ArchiveTransferTimingObserver = ArchiveTransferTimingObserver { },
    private val onRemoteReadbackStarted: (() -> Unit)? = null,
    private val readbackMaximumWindow: Int = 4,
    private val readbackSpools: ArchiveReadbackSpoolPort? = null,
) {
    init {
        // Buffer must be 4 KiB to 1 MiB inclusive; the 256 KiB default fits, anything else fails
        // construction.
        require(bufferBytes in 4 * 1024..1024 * 1024)
        require(readbackMaximumWindow in 1..4)
    }

    private val adaptiveUploadWindow = AdaptivePartWindow(16)

    suspend fun execute(request: ResumableArchiveUploadRequest): ResumableArchiveTransferResult {
        // Monotonic clock, unaffected by wall-clock changes.
        val startedNanos = System.nanoTime()
        return try {
            executeInternal(request)
        } finally {
            // Runs in finally, so timing is reported even when the upload throws or is cancelled;
            // bytes is always the full source size, not what was actually sent.
            reportTiming(
                stage = ArchiveTransferTimingStage.UPLOAD_OBJECT,
                bytes = request.source.sizeBytes,
                startedNanos = startedNanos,
            )
        }
    }

}
