/*
 * The two operation types, which wireValue stores on disk as 1 and 2.
 */
package com.caltania.winns.backup.archive

enum class GameArchiveOperationKind {
    UPLOAD,
    RESTORE,
}
