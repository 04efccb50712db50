/*
 * Names the tiers a run profile can carry, including an UNKNOWN value.
 */
package dev.obnofen.core.domain.catalog

enum class RunProfileTier {
    BASELINE,
    COMMUNITY_REPORTED,
    DEVICE_VERIFIED,
    USER_TUNED,
    UNKNOWN,
}
