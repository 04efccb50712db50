/*
 * These are the purposes a grant can name; the gate always refuses RESTORE_STAGING.
 */
package dev.obnofen.data.save.authorization

enum class SaveAuthorizationPurpose {
    CAPTURE_SOURCE,
    RESTORE_SOURCE_PROTECTION,
    RESTORE_STAGING,
}
