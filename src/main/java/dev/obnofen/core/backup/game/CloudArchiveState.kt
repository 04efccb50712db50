/*
 * Lists the five values that a CloudArchiveCard's state field can hold.
 */
package dev.obnofen.core.backup.game

public enum class CloudArchiveState {
    UPLOADING,
    VERIFYING,
    RESTORABLE,
    DEGRADED,
    MISSING,
}
