/*
 * Holds one backup's cloud state, stored size and last-update time as a checked value with
 * field-by-field equality. Construction throws for a negative size or timestamp, while zero is
 * allowed for both.
 */
package dev.obnofen.core.backup.game

import dev.obnofen.core.backup.BackupId

public class CloudArchiveCard(
    public val backupId: BackupId,
    public val state: CloudArchiveState,
    public val storedBytes: Long,
    public val updatedAtEpochMillis: Long,
) {
    init {
        // storedBytes of 0 passes, so an empty or not-yet-sized archive can still be represented.
        require(storedBytes >= 0) { "Cloud archive size cannot be negative" }
        require(updatedAtEpochMillis >= 0) { "Cloud archive timestamp cannot be negative" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CloudArchiveCard) return false
        if (backupId != other.backupId) return false
        if (state != other.state) return false
        if (storedBytes != other.storedBytes) return false
        return updatedAtEpochMillis == other.updatedAtEpochMillis
    }

    /**
     * Combines the same four fields that equals compares, so equal cards always hash alike.
     */
    override fun hashCode(): Int {
        var result = backupId.hashCode()
        result = result * 31 + state.hashCode()
        result = result * 31 + storedBytes.hashCode()
        result = result * 31 + updatedAtEpochMillis.hashCode()
        return result
    }

    override fun toString(): String =
        "CloudArchiveCard(backupId=$backupId, state=$state, storedBytes=$storedBytes, " +
            "updatedAtEpochMillis=$updatedAtEpochMillis)"
}
