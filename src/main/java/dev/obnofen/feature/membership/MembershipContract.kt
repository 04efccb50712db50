package dev.obnofen.feature.membership

import dev.obnofen.core.domain.MembershipOrder
import java.time.Instant

fun MembershipOrder.isPayable(
  serverTime: Instant?,
  deviceTime: Instant = Instant.now(),
): Boolean {
  // Use the later of server and device time so a skewed device clock can't revive an expired order.
  val clock = if (serverTime != null && serverTime.isAfter(deviceTime)) serverTime else deviceTime
  // Status must match one of these exact, case-sensitive strings; a null expiresAt is never
  // payable.
  return status in setOf("PENDING", "PENDING_PAYMENT", "CREATED", "AWAITING_PAYMENT") &&
    expiresAt?.isAfter(clock) == true
}

/**
 * An order can be cancelled exactly when it could still be paid.
 */
fun MembershipOrder.isCancellable(
  serverTime: Instant?,
  deviceTime: Instant = Instant.now(),
): Boolean = isPayable(serverTime, deviceTime)
