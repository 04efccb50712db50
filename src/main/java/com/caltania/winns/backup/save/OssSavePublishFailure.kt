package com.caltania.winns.backup.save

/** Fixed public failures that do not echo profile names, paths, or library bytes. */
internal enum class OssSavePublishFailure {
    MANIFEST_PROFILE_MISMATCH,
    MANIFEST_PATH_REJECTED,
    STAGED_OBJECT_INVALID,
    DESTINATION_UNSAFE,
    ATOMIC_MOVE_UNAVAILABLE,
    LOCAL_IO,
    ROLLBACK_FAILED,
}
