/*
 * Sets whether the picker is used for uploading saves or restoring them.
 */
package dev.obnofen.feature.backup

enum class OssSavePickerMode {
    UPLOAD,
    RESTORE,
}
