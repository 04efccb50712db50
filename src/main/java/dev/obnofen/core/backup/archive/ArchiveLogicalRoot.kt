/*
 * Names the top-level areas that an archived entry's relative path belongs to.
 */
package dev.obnofen.core.backup.archive

enum class ArchiveLogicalRoot { GAME_FILES, RUN_CONFIGURATION, PORTABLE_SAVE }
