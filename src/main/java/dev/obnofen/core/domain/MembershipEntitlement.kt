/*
 * Holds a snapshot of a user's membership as observed at a server time; the defaults describe an
 * unavailable state that denies cloud use.
 */
package dev.obnofen.core.domain

import java.time.Instant

data class MembershipEntitlement(
    val userId: String? = null,
    val state: MembershipState = MembershipState.UNAVAILABLE,
    val serverTime: Instant? = null,
    val startsAt: Instant? = null,
    val expiresAt: Instant? = null,
    val lifetime: Boolean = false,
    val revision: Long = 0L,
    val canUseCloud: Boolean = false,
) {
    /**
     * True only if every check passes against serverTime rather than the device clock, e.g.
     * expiresAt one second after serverTime passes, while an equal instant fails unless lifetime
     * is set.
     */
    val permitsCloudAtObservation: Boolean
        get() = state == MembershipState.ACTIVE &&
            canUseCloud &&
            userId != null &&
            serverTime != null &&
            (lifetime || expiresAt?.isAfter(serverTime) == true)
}
