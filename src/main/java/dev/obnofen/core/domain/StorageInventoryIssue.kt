/*
 * Lists five kinds of issue a storage inventory can report.
 */
package dev.obnofen.core.domain

enum class StorageInventoryIssue {
    GAME_CONTENT_NOT_MAPPED, SAVE_PATHS_NOT_MAPPED,
    ENTRY_UNREADABLE, LOGICAL_SIZE_FALLBACK, LEGACY_ROOTFS_PRESENT
}
