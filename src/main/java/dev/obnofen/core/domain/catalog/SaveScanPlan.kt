/*
 * Describes one scan for save data in a container; unless overridden, depth stops at 16 levels,
 * entries at 10,000, and symbolic links go unfollowed.
 */
package dev.obnofen.core.domain.catalog

data class SaveScanPlan(
    val containerId: Int,
    val ruleId: String,
    val metadataRevision: Long,
    val allowedRoot: String,
    val targetPath: String,
    val kind: SavePathKind,
    val glob: String?,
    val recursive: Boolean,
    val excludes: List<String>,
    val observation: SaveLocationObservation,
    val maxDepth: Int = 16,
    val maxEntries: Int = 10_000,
    val followSymbolicLinks: Boolean = false,
    val installationAuthorizationId: String? = null,
)
