/*
 * Tests MembershipViewModel against the fake port and a SavedStateHandle, both shared by every
 * model built within one test, so a new model() behaves like a restored process. The id lambda
 * yields a fresh random UUID for each call, so a repeated id can only come from a reused attempt.
 * The model's work runs on Robolectric's main Looper, and act() drains it after every action.
 * nextEffect waits up to 100 ms for the next effect and returns null when none arrives.
 */
package dev.obnofen.feature.membership

import android.os.Looper
import androidx.lifecycle.SavedStateHandle
import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.obnofen.core.domain.MembershipException
import dev.obnofen.core.domain.MembershipState
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The order rules of the membership centre: attempts, rejections, checkout safety, account switches. */
@RunWith(AndroidJUnit4::class)
class MembershipViewModelTest {
    private val service = FakeMembershipPort()
    /**
     * Shared by every model in a test; the pending attempt survives in it under
     * "membership.pending.order.v1".
     */
    private val saved = SavedStateHandle()

    private fun model() = MembershipViewModel(service, saved) { UUID.randomUUID().toString() }.also { idle() }
    /**
     * Runs every task queued on Robolectric's main looper; without it, actions would not have
     * taken effect when asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun MembershipViewModel.act(action: MembershipUiAction) { onAction(action); idle() }
    /**
     * Bounded by 100 ms, so a missing effect yields null instead of blocking the test.
     */
    private fun MembershipViewModel.nextEffect() = runBlocking { withTimeoutOrNull(100) { effects.first() } }

    // A quick buy that fails leaves the plan chosen and the terms accepted, ready for Purchase.
    private fun MembershipViewModel.choosePlan(): MembershipViewModel {
        // The failure stays set after this returns; callers clear it or replace it before the real
        // Purchase.
        service.createFailure = IOException("offline")
        act(MembershipUiAction.PurchasePlan("MONTH"))
        return this
    }

    @Test
    fun uncertainOrderIsRetriedWithTheSameRequestIdOnlyForItsAccount() {
        val first = model().choosePlan()
        first.act(MembershipUiAction.Purchase)
        // An IOException leaves it unknown whether the order exists, so the attempt is kept as
        // pending rather than dropped.
        assertEquals(MembershipIssue.ORDER_UNCERTAIN, first.state.value.issue)
        assertTrue(first.state.value.pendingAttempt)
        val attemptId = service.requestIds.last()

        // The attempt survives the process through saved state and is sent again unchanged.
        service.createFailure = null
        // A fresh model on the same saved state picks the pending attempt up again.
        val restored = model()
        assertTrue(restored.state.value.pendingAttempt)
        restored.act(MembershipUiAction.RetryOrderCreation)
        // The retry reused the failed request id instead of drawing a new UUID.
        assertEquals(attemptId, service.requestIds.last())
        assertFalse(restored.state.value.pendingAttempt)
        // "o1" because this is the first order the port ever stored.
        assertEquals("o1", restored.state.value.selectedOrder?.id)

        // Another account never sees it.
        service.createFailure = IOException("offline")
        model().choosePlan().act(MembershipUiAction.Purchase)
        // The pending attempt belongs to u1. After switching the scope to u2, a new model must not
        // offer it.
        service.scope.value = "u2"
        assertFalse(model().state.value.pendingAttempt)
    }

    @Test
    fun definitiveRejectionsAndPriceChangesEndTheAttempt() {
        val vm = model().choosePlan()
        // The code "PAYMENT_UNAVAILABLE" is a definite refusal: it maps to SALES_UNAVAILABLE, ends
        // the attempt, marks the catalog as closed for checkout and removes the saved entry.
        service.createFailure = MembershipException("PAYMENT_UNAVAILABLE")
        vm.act(MembershipUiAction.Purchase)
        assertEquals(MembershipIssue.SALES_UNAVAILABLE, vm.state.value.issue)
        assertFalse(vm.state.value.pendingAttempt)
        assertFalse(vm.state.value.catalog!!.checkoutAvailable)
        assertNull(saved.get<ArrayList<String>>("membership.pending.order.v1"))

        // The server charging another amount than shown withholds checkout.
        val other = model().choosePlan()
        service.createFailure = null
        // The port now charges 2990 while the MONTH plan shows 1990, so the created order does not
        // match the price shown.
        service.chargedAmount = 2990
        other.act(MembershipUiAction.Purchase)
        assertEquals(MembershipIssue.PRICE_CHANGED, other.state.value.issue)
        assertFalse(other.state.value.canPurchase)
        // Null here means no checkout effect was emitted for the mismatched order.
        assertNull(other.nextEffect())
    }

    @Test
    fun checkoutOpensOnlyForAPayableOrderWithASafeUrl() {
        val vm = model()
        // Every order now gets a URL on port 8443 under this path; the purchase creates o1, but
        // its checkout is refused without an effect.
        service.checkoutUrl = "https://pay.example:8443/checkout/"
        vm.act(MembershipUiAction.PurchasePlan("MONTH"))
        assertEquals(MembershipIssue.CHECKOUT_UNAVAILABLE, vm.state.value.issue)
        assertNull(vm.nextEffect())

        // A safe URL on an order whose payment window has closed is refused as well.
        service.orders[0] = service.orders[0].copy(checkoutUrl = "https://pay.example/checkout/o1", expiresAt = service.now.minusSeconds(1))
        vm.act(MembershipUiAction.Refresh)
        vm.act(MembershipUiAction.OpenOrder("o1"))
        vm.act(MembershipUiAction.OpenCheckout)
        assertEquals(MembershipIssue.CHECKOUT_UNAVAILABLE, vm.state.value.issue)
        assertNull(vm.nextEffect())

        // Moving expiry 600 s ahead lets the same URL through. The effect carries the URL and the
        // account "u1".
        service.orders[0] = service.orders[0].copy(expiresAt = service.now.plusSeconds(600))
        vm.act(MembershipUiAction.Refresh)
        vm.act(MembershipUiAction.OpenOrder("o1"))
        vm.act(MembershipUiAction.OpenCheckout)
        assertEquals(MembershipUiEffect.Checkout("https://pay.example/checkout/o1", "u1"), vm.nextEffect())
    }

    @Test
    fun signingOutResetsTheScreenAndDropsStaleActions() {
        val vm = model()
        vm.act(MembershipUiAction.PurchasePlan("MONTH"))
        // Consumes the checkout effect of this purchase, so the later check sees only the Login
        // effect.
        vm.nextEffect()
        // Signing out must clear the selected order, the order list and the entitlement. OpenOrder
        // for the stale "o1" is then ignored.
        service.scope.value = null
        vm.act(MembershipUiAction.OpenOrder("o1"))
        assertNull(vm.state.value.selectedOrder)
        assertEquals(MembershipState.SIGNED_OUT, vm.state.value.entitlement.state)
        assertEquals(emptyList<Any>(), vm.state.value.orders)
        // Buying now asks for a login instead.
        vm.act(MembershipUiAction.PurchasePlan("MONTH"))
        assertEquals(MembershipUiEffect.Login, vm.nextEffect())
        // Still one request id: the purchase while signed out created no order.
        assertEquals(1, service.requestIds.size)
    }
}
