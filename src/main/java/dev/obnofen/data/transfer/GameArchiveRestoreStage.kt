/*
 * Restore steps in declared order, from version lookup to materialization.
 */
package dev.obnofen.data.transfer

enum class GameArchiveRestoreStage {
    VERSION_LOOKUP,
    MANIFEST,
    COMPLETION,
    ARCHIVE_OBJECT,
    MATERIALIZATION,
}
