/*
 * Immutable record of one membership purchase order, with its amount in minor currency units.
 */
package dev.obnofen.core.domain

import java.time.Instant

data class MembershipOrder(
    val id: String,
    val planId: String,
    val amountMinor: Long,
    val currency: String,
    val status: String,
    val createdAt: Instant,
    val expiresAt: Instant?,
    val checkoutUrl: String?,
)
