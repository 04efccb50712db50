/*
 * Models the outcome of resolving one save rule as a closed set of cases, so a when over it needs
 * no else branch, and each case keeps the rule id.
 */
package dev.obnofen.core.domain.catalog

sealed interface SaveRuleResolution {
    val ruleId: String

    /**
     * The only case that holds a scan plan; every other case holds a reason instead.
     */
    data class Planned(
        override val ruleId: String,
        val plan: SaveScanPlan,
    ) : SaveRuleResolution

    data class NotApplicable(
        override val ruleId: String,
        val reason: SaveLocationReason,
    ) : SaveRuleResolution

    data class NeedsConfirmation(
        override val ruleId: String,
        val reason: SaveLocationReason,
        val detail: String,
    ) : SaveRuleResolution

    data class Unsupported(
        override val ruleId: String,
        val reason: SaveLocationReason,
        val detail: String,
    ) : SaveRuleResolution

    data class Rejected(
        override val ruleId: String,
        val reason: SaveLocationReason,
        val detail: String,
    ) : SaveRuleResolution
}
