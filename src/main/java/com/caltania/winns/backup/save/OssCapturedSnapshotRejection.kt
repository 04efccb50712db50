/*
 * Reasons authorize reports, one for each group of checks.
 */
package com.caltania.winns.backup.save

enum class OssCapturedSnapshotRejection {
    PROFILE_MISMATCH,
    SNAPSHOT_NOT_VERIFIED,
    UNPLANNED_SAVE_PATH
}
