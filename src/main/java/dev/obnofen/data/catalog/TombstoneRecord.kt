/*
 * Describes a revoked target; only targetId is readable outside the class.
 */
package dev.obnofen.data.catalog

data class TombstoneRecord(
    val targetId: String,
    private val targetType: String,
    private val reason: String,
    private val revokedAtEpochMillis: Long
)
