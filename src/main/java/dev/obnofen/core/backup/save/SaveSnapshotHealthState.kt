/*
 * Lists the health states that a save snapshot can be assigned.
 */
package dev.obnofen.core.backup.save

enum class SaveSnapshotHealthState {
    UNVERIFIED,
    HEALTHY,
    DEGRADED,
    QUARANTINED,
    CORRUPT,
    MISSING,
}
