/*
 * The five stages a task reports through TaskLiveTelemetry.stage.
 */
package dev.obnofen.core.backup.task

enum class TransferStage {
    PRECHECK,
    SNAPSHOTTING,
    TRANSFERRING,
    VERIFYING,
    COMMITTING,
}
