/*
 * Records failures for Baidu game-archive transfer tasks on top of one transfer engine, from which
 * the diagnostics, task state driver, descriptor store and artifact helpers are all built. A
 * failure report first reads the task's stored descriptor under a coroutine mutex. It then passes
 * to the task driver either the caller's code and retry flag or a non-retryable integrity failure.
 */
package com.caltania.winns.backup.archive

import dev.obnofen.core.backup.TransferTaskId
import dev.obnofen.core.backup.task.TransferFailureCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WinNsBaiduGameArchiveCoordinator(
    private val engine: WinNsBaiduTransferEngine,
    private val periodResolver: GameArchiveAutomaticExecutionPeriodResolver,
    private val entitlementState: () -> GameArchiveBaiduEntitlementState,
    private val gameArchiveScope: CoroutineScope,
    private val lane: GameArchiveExecutionLane =
        GameArchiveExecutionLane(gameArchiveScope),
) {
    /**
     * The engine's diagnostics are passed twice: once as they are and once through gameArchiveSink
     * as the sink.
     */
    private val diagnostics =
        GameArchiveDiagnostics(engine.diagnostics, engine.diagnostics.gameArchiveSink())
    internal val taskDriver = GameArchiveTaskStateDriver(engine, diagnostics)
    internal val descriptors = GameArchiveOperationDescriptorStore(engine)
    /**
     * Kotlin's Mutex is not reentrant, so calling recordExecutionFailure from code that already
     * holds this lock would suspend forever.
     */
    private val preparationMutex = Mutex()
    private val artifactFiles = GameArchiveArtifactFileStore(engine)
    private val artifactPayloads = GameArchiveArtifactPayloadLocator(engine)

    // Records an execution failure while holding the preparation lock. A missing, corrupt,
    // unavailable or mismatched descriptor is recorded as a non-retryable integrity failure.
    suspend fun recordExecutionFailure(
        taskId: TransferTaskId,
        code: TransferFailureCode,
        retryable: Boolean,
    ): Boolean = preparationMutex.withLock {
        when (val read = descriptors.readTask(taskId)) {
            is GameArchiveOperationDescriptorRead.Found ->
                if (read.descriptor.taskId == taskId) {
                    // This is the only branch where the caller's code and retryable flag reach the
                    // driver, and the driver's Boolean becomes this method's result.
                    taskDriver.recordExecutionFailure(taskId, code, retryable)
                } else {
                    taskDriver.recordExecutionFailure(
                        taskId,
                        TransferFailureCode.INTEGRITY_FAILED,
                        retryable = false,
                    )
                }
            GameArchiveOperationDescriptorRead.Missing,
            GameArchiveOperationDescriptorRead.Corrupt,
            GameArchiveOperationDescriptorRead.Unavailable ->
                taskDriver.recordExecutionFailure(
                    taskId,
                    TransferFailureCode.INTEGRITY_FAILED,
                    retryable = false,
                )
        }
    }

}
