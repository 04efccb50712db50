/*
 * Holds one plan scan's outcome together with its matched files and visited entry count, both
 * defaulting to empty.
 */
package dev.obnofen.data.save.scan

internal data class PlanScanResult(
    val outcome: SaveRuleScanOutcome,
    val files: List<ScannedSaveFile> = emptyList(),
    val visitedEntryCount: Int = 0,
)
