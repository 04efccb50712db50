/*
 * Renders the plan list and purchase entry inside the shared commercial panel, picking one of four
 * branches from MembershipUiState: a login prompt when signed out, an ownership note for lifetime
 * members, an unavailable message when there are no plans, or the plan buttons. Buttons only send
 * a MembershipUiAction through onAction, and each registers with the coordinator under its own
 * focus key.
 */
package dev.obnofen.feature.membership

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.core.designsystem.handheldFocusTarget
import dev.obnofen.core.domain.MembershipState

/**
 * Both lambdas are drawn inside small primary-colored surfaces, so their text uses onPrimary to
 * stay readable on that fill.
 */
internal val membershipSelectedMark: @Composable () -> Unit = {
  Text(
    "✓",
    modifier = Modifier.padding(horizontal = 6.dp, vertical = 3.dp),
    color = MaterialTheme.colorScheme.onPrimary,
    fontWeight = FontWeight.Black,
  )
}

internal val membershipAlipayBadge: @Composable () -> Unit = {
  Text(
    stringResource(R.string.membership_alipay),
    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
    color = MaterialTheme.colorScheme.onPrimary,
    fontWeight = FontWeight.Bold,
    style = MaterialTheme.typography.labelSmall,
  )
}

/**
 * Plans and the purchase entry. Choosing a plan creates its order (or reopens a payable one) and
 * opens checkout; payment itself happens outside the app and is only trusted once the server
 * reports it.
 */
@Composable
fun MembershipPurchasePanel(
    state: MembershipUiState,
    coordinator: HandheldFocusCoordinator,
    onAction: (MembershipUiAction) -> Unit,
) {
    MembershipCommercialPanel(Modifier.testTag("membership-purchase")) {
        Text(stringResource(R.string.membership_plans), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        val catalog = state.catalog
        // Branches are tested in order, so a signed-out user sees the login prompt even when a
        // catalog is loaded, and a lifetime member never sees plans.
        when {
            state.entitlement.state == MembershipState.SIGNED_OUT -> {
                MembershipNotice(stringResource(R.string.membership_login_required_body))
                HandheldButton(
                    stringResource(R.string.membership_login),
                    { onAction(MembershipUiAction.Login) },
                    Modifier.testTag("membership-login").handheldFocusTarget(membershipLoginFocus, coordinator),
                )
            }
            state.isLifetime -> {
                Text(stringResource(R.string.membership_lifetime_owned_title), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.membership_lifetime_owned), style = MaterialTheme.typography.bodySmall)
            }
            // While loading, this branch draws nothing under the heading; the unavailable message
            // appears only after loading ends with no catalog or an empty plan list.
            catalog == null || catalog.plans.isEmpty() -> if (!state.loading) {
                Text(stringResource(R.string.membership_catalog_unavailable_title), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.membership_catalog_unavailable), style = MaterialTheme.typography.bodySmall)
            }
            else -> {
                Text(stringResource(R.string.membership_plan_intro), style = MaterialTheme.typography.bodySmall)
                catalog.plans.forEach { plan ->
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label joins the plan, money and period helpers, so helpers returning
                        // A, B and C give "A · B / C". The button is disabled while busy, while an
                        // earlier order attempt is pending, or when the catalog reports checkout
                        // unavailable, and the selected plan is drawn as primary.
                        HandheldButton(
                            "${membershipPlanLabel(plan.id)} · ${membershipMoney(plan.amountMinor, plan.currency)} / ${membershipPeriodLabel(plan.period)}",
                            { onAction(MembershipUiAction.PurchasePlan(plan.id)) },
                            Modifier.weight(1f).testTag("membership-plan-${plan.id}").handheldFocusTarget(membershipPlanFocus(plan.id), coordinator),
                            enabled = !state.busy && !state.pendingAttempt && catalog.checkoutAvailable,
                            primary = plan.id == state.selectedPlanId,
                        )
                        // A check mark beside the selected plan shows the choice apart from button
                        // color.
                        if (plan.id == state.selectedPlanId) {
                            Surface(shape = RoundedCornerShape(50), color = MaterialTheme.colorScheme.primary) { membershipSelectedMark() }
                        }
                    }
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The badge appears when any offered channel name starts with ALIPAY, whatever
                    // follows the prefix.
                    if (catalog.channels.any { it.startsWith("ALIPAY") }) {
                        Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.primary) { membershipAlipayBadge() }
                    }
                    Text(
                        stringResource(R.string.membership_one_time) + " · " + stringResource(R.string.membership_no_auto_renew),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // While an attempt is pending, the plan buttons are disabled and this button sends
                // RetryOrderCreation instead of a new PurchasePlan; it is also off while busy.
                if (state.pendingAttempt) {
                    HandheldButton(
                        stringResource(R.string.membership_retry_same_order),
                        { onAction(MembershipUiAction.RetryOrderCreation) },
                        Modifier.testTag("membership-retry").handheldFocusTarget(membershipRetryFocus, coordinator),
                        enabled = !state.busy,
                    )
                }
            }
        }
    }
}
