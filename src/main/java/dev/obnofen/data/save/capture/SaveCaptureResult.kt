/*
 * A capture ends either with a snapshot record plus evidence and per-rule outcomes, or with no
 * snapshot and a terminal state.
 */
package dev.obnofen.data.save.capture

import dev.obnofen.core.backup.save.SaveSnapshotRecord
import dev.obnofen.data.save.scan.SaveRuleScanOutcome

internal sealed interface SaveCaptureResult {
    data class NoSnapshot(
        private val state: SaveCaptureTerminalState,
        @Suppress("unused")
        private val outcomes: List<SaveRuleScanOutcome>,
    ) : SaveCaptureResult {
        init {
            // COMPLETE is reserved for the Complete variant.
            require(state != SaveCaptureTerminalState.COMPLETE)
        }
    }

    data class Complete(
        val snapshot: SaveSnapshotRecord,
        @Suppress("unused")
        private val protectionEvidence: SaveProtectionEvidence,
        @Suppress("unused")
        private val outcomes: List<SaveRuleScanOutcome>,
    ) : SaveCaptureResult
}
