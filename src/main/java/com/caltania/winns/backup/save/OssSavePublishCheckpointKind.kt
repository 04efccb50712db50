/*
 * Kinds of durability checkpoint; OssSavePublishCheckpoint pairs one with an optional file index.
 */
package com.caltania.winns.backup.save

internal enum class OssSavePublishCheckpointKind {
    JOURNAL_DURABLE,
    TEMPORARY_DURABLE,
    ORIGINAL_MOVED,
    REPLACEMENT_MOVED,
    PUBLISHED_MARKER_DURABLE,
}
