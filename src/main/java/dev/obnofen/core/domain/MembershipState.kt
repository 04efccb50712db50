/*
 * Membership conditions; only ACTIVE can let an entitlement permit cloud use.
 */
package dev.obnofen.core.domain

enum class MembershipState {
    SIGNED_OUT,
    INACTIVE,
    ACTIVE,
    EXPIRED,
    UNAVAILABLE,
}
