/*
 * Lists the bookmark schemes. Each one pairs its numeric wire value with the domain string used to
 * bind restore plans.
 */
package com.caltania.winns.backup.archive

/**
 * Filesystem identity model used by a directory bookmark.
 */
enum class RestoreDirectoryBookmarkScheme(
    internal val wireValue: Int,
    internal val planBindingDomain: String,
) {
    LEGACY_VOLATILE_V1(
        wireValue = 1,
        planBindingDomain = "WINNS_GAME_RESTORE_DESTINATION_V1",
    ),
    STABLE_DEVICE_INODE_V2(
        wireValue = 2,
        planBindingDomain = "WINNS_GAME_RESTORE_DESTINATION_V2",
    ),
    ;

    companion object {
        /**
         * An unknown value such as 3 throws IllegalArgumentException. singleOrNull would also give
         * null, and so the same exception, if two entries shared a wire value.
         */
        fun fromWireValue(value: Int): RestoreDirectoryBookmarkScheme = entries
            .singleOrNull { scheme -> scheme.wireValue == value }
            ?: throw IllegalArgumentException("Unknown directory bookmark scheme")
    }
}
