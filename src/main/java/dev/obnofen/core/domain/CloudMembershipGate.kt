/*
 * Gates cloud features on a membership check and caches a positive answer for one account scope
 * until a deadline on a millisecond clock. The mutex serializes callers, so only one check runs at
 * a time. Each new check first clears the cached approval, so a failed check never leaves an
 * earlier approval in force.
 */
package dev.obnofen.core.domain

import java.time.Duration
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CloudMembershipGate(
    private val port: MembershipPort,
    private val elapsedMillis: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    private var approvedScope: String? = null
    private var approvedUntil = Long.MIN_VALUE
    private val mutex = Mutex()

    suspend fun requireCloud(forceRefresh: Boolean = false) {
        mutex.withLock {
        val scope = port.accountScope() ?: throw MembershipException("AUTH_REQUIRED")
        // The approval is reused only for the same scope and before its deadline. forceRefresh
        // skips the cached approval.
        if (!forceRefresh && approvedScope == scope && elapsedMillis() < approvedUntil) return
        approvedScope = null
        approvedUntil = Long.MIN_VALUE
        val requestStarted = elapsedMillis()
        val result = port.current()
        // The answer is discarded if the account scope changed while the request was in flight.
        if (port.accountScope() != scope) throw MembershipException("ACCOUNT_CHANGED")
        if (!result.permitsCloudAtObservation) {
            throw MembershipException(if (result.state == MembershipState.UNAVAILABLE) "SERVICE_UNAVAILABLE" else "MEMBERSHIP_REQUIRED")
        }
        // Trust a positive answer for at most MAX_TRUST_MILLIS, measured from when the request started
        val remainingAtServerObservation = if (result.lifetime) {
            MAX_TRUST_MILLIS
        } else {
            Duration.between(result.serverTime, result.expiresAt).toMillis()
                .coerceIn(0L, MAX_TRUST_MILLIS)
        }
        // Example: a request that starts at 1000 ms with 10 s left on the server gives a deadline
        // of 11000 ms. More than 30 s left is clamped to 30 s.
        val deadline = requestStarted + remainingAtServerObservation
        if (elapsedMillis() >= deadline) throw MembershipException("MEMBERSHIP_REQUIRED")
        approvedScope = scope
        approvedUntil = deadline
        }
    }

    private companion object { const val MAX_TRUST_MILLIS = 30_000L }
}
