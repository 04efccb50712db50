package dev.obnofen.core.domain.catalog

/**
 * Names the confidence levels that a save rule can carry, plus UNKNOWN.
 */
enum class SaveRuleConfidence {
    IMPORTED,
    MATCHED,
    DEVICE_VERIFIED,
    USER_VERIFIED,
    UNKNOWN,
}
