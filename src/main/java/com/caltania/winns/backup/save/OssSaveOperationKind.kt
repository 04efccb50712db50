/*
 * The two kinds of save operation. The kind is one input to the operation id.
 */
package com.caltania.winns.backup.save

internal enum class OssSaveOperationKind {
    UPLOAD,
    RESTORE,
}
