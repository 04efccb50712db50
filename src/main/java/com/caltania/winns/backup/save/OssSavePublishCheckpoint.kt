package com.caltania.winns.backup.save

/** Internal durability boundary, optionally tied to one file index. */
internal data class OssSavePublishCheckpoint(
    val kind: OssSavePublishCheckpointKind,
    val fileIndex: Int? = null,
)
