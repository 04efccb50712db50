/*
 * Failure kinds for archive targets: id lookup, shortcut and path checks, and local I/O.
 */
package com.caltania.winns.backup.archive

internal enum class CaltaniaArchiveTargetFailure {
    INVALID_TARGET_ID,
    TARGET_NOT_FOUND,
    UNSAFE_SHORTCUT,
    UNSUPPORTED_ENTRY_POINT,
    UNSAFE_GAME_ROOT,
    DESTINATION_PARENT_MISSING,
    DESTINATION_IDENTITY_CHANGED,
    LOCAL_IO,
}
