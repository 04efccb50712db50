/*
 * Reasons a save profile verification can be rejected.
 */
package com.caltania.winns.backup.save

enum class OssSaveProfileRejection {
    VAULT_NOT_ACTIVE, GAME_MISMATCH, PROFILE_NOT_VERIFIED, PROFILE_REVISION_MISMATCH,
    LOCATION_PLAN_NOT_VERIFIED,
}
