/*
 * Bundles membership version details, checkout availability, channels and plans as one value.
 */
package dev.obnofen.core.domain

data class MembershipCatalog(
    val version: String,
    val termsVersion: String,
    val checkoutAvailable: Boolean,
    val channels: List<String>,
    val plans: List<MembershipPlan>,
)
