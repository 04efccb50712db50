/*
 * Phases that restore progress is reported in, from preparing files through per-object steps to
 * committing.
 */
package dev.obnofen.data.transfer

enum class GameArchiveRestoreProgressPhase {
    PREPARING_FILES,
    CHECKING_OBJECT,
    DOWNLOADING_OBJECT,
    VERIFYING_OBJECT,
    MATERIALIZING_OBJECT,
    COMMITTING
}
