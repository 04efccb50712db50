/*
 * Names the four stages of publishing a game archive, in declaration order.
 */
package dev.obnofen.data.transfer

enum class GameArchivePublishStage {
    ARCHIVE_OBJECT,
    MANIFEST,
    COMPLETION,
    GAME_INDEX,
}
