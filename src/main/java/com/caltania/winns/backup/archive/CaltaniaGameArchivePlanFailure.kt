/*
 * The reasons an archive plan can fail, from a rejected target to local I/O errors.
 */
package com.caltania.winns.backup.archive

internal enum class CaltaniaGameArchivePlanFailure {
    TARGET_REJECTED,
    EMPTY_SOURCE,
    SYMBOLIC_LINK,
    SPECIAL_FILE,
    HARD_LINK,
    PATH_COLLISION,
    LIMIT_EXCEEDED,
    SOURCE_CHANGED,
    LOCAL_IO,
}
