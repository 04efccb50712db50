/*
 * Holds one catalog rule saying where a game's save files live, with its path template, root
 * token, filters and conditions, and decides whether the rule may be used to resolve a save path.
 */
package dev.obnofen.core.domain.catalog

data class GameSaveRule(
    val ruleId: String,
    val revision: Long,
    val status: SaveMetadataStatus,
    val kind: SavePathKind,
    val guestOs: SaveGuestOs,
    val stores: Set<SaveStore>,
    val editions: Set<String>,
    val rootToken: SavePathRoot,
    val pathTemplate: String,
    val glob: String?,
    val recursive: Boolean,
    val excludes: List<String>,
    private val tags: Set<String>,
    val conditions: List<SaveRuleCondition>,
    private val source: SaveRuleSource?,
    private val confidence: SaveRuleConfidence,
    val issues: Set<SaveMetadataIssue>,
    private val rawFields: Map<String, Any?>,
) {
    /**
     * True only for an ACTIVE rule aimed at a WINDOWS guest with an empty issue set; any single
     * issue blocks it.
     */
    fun isEligibleForResolution(): Boolean =
        status == SaveMetadataStatus.ACTIVE && guestOs == SaveGuestOs.WINDOWS && issues.isEmpty()
}
