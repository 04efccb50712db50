/*
 * Robolectric UI tests that render MembershipRoute inside a bare ComponentActivity with the unpaid
 * fake service. The Config qualifier fixes a 640x360 dp landscape mdpi screen. The route's
 * callbacks are captured into checkouts and accountRequests. Any changes a test makes to the port
 * must come before show(), since the route reads the port when it is first composed. closeActivity
 * clears the composition and then steps the activity through pause, stop and destroy.
 */
package dev.obnofen.feature.membership

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.MembershipState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The membership centre through MembershipRoute, with the unpaid membership service. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w640dp-h360dp-land-mdpi")
class MembershipScreenTest {
    /**
     * An empty compose rule launches no activity of its own; show() builds one through Robolectric
     * and sets the content itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until show() runs, so teardown skips tests that never showed the screen.
     */
    private var controller: ActivityController<ComponentActivity>? = null
    private val port = FakeMembershipPort()
    private val checkouts = mutableListOf<String>()
    private var accountRequests = 0

    @After
    fun closeActivity() {
        controller?.let {
            // The composition is cleared while the activity is still alive, before it is paused
            // and destroyed.
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    private fun show() {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        controller!!.get().setContent {
            ObnoFenTheme {
                MembershipRoute(
                    membership = port,
                    onBack = {},
                    onOpenAccountSettings = { accountRequests++ },
                    onExternalExecution = { url -> checkouts += url; true },
                )
            }
        }
        // Lets the first load from the port settle before the test looks at the screen.
        compose.waitForIdle()
    }

    @Test
    fun buyingAPlanCreatesAnOrderOpensCheckoutAndStaysUnpaid() {
        show()
        compose.onNodeWithText("未开通会员").assertExists()
        // The plan card may lie outside the 360 dp height, so it is scrolled into view before the
        // click.
        compose.onNodeWithTag("membership-plan-MONTH").performScrollTo().performClick()
        compose.waitForIdle()

        // One click made exactly one createOrder call, and the checkout URL is the port's default
        // base plus "o1".
        assertEquals(1, port.requestIds.size)
        assertEquals(listOf("https://pay.example/api/v1/membership/checkout/o1"), checkouts)
        // The order page shows the order, still waiting for payment.
        compose.onNodeWithText("订单详情").assertExists()
        compose.onNodeWithText("待支付").assertExists()

        // Back to the overview: the membership is still not active.
        compose.onNodeWithTag("membership-back").performClick()
        compose.onNodeWithText("未开通会员").assertExists()
        // The order count in this label is the single order just created.
        compose.onNodeWithText("我的订单 (1)").assertExists()
    }

    @Test
    fun signedOutUserIsSentToTheAccountDialog() {
        // Both the scope and the entitlement are set before show(), so the first load already sees
        // a signed-out user.
        port.scope.value = null
        port.entitlement = port.entitlement.copy(userId = null, state = MembershipState.SIGNED_OUT)
        show()
        compose.onNodeWithTag("membership-login").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals(1, accountRequests)
        // No order was attempted for the signed-out user.
        assertEquals(emptyList<String>(), port.requestIds)
    }

    @Test
    fun theLegendNamesBForBackAndAForChooseInTheStandardLayout() {
        show()
        // The unmerged tree keeps each legend text as its own node, so the texts come back one per
        // node in tree order.
        val legend = compose.onAllNodes(hasAnyAncestor(hasTestTag("membership-legend")), useUnmergedTree = true).fetchSemanticsNodes()
        val texts = legend.flatMap { node -> node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        assertEquals(listOf("D-PAD", "浏览", "B", "返回", "A", "选择"), texts)
    }
}
