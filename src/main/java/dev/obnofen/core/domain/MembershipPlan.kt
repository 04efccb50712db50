/*
 * Describes a purchasable plan: identifier, price in minor units, currency and period.
 */
package dev.obnofen.core.domain

data class MembershipPlan(
    val id: String,
    val amountMinor: Long,
    val currency: String,
    val period: String,
)
