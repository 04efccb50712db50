/*
 * Runs WinNsActivity under Robolectric against CloudStandIns with no paid front, so the app always
 * receives the broker's own unpaid membership answer. The tests cover four flows: a failed and
 * then a successful login and logout in the account dialog; the membership page, with an order
 * created, listed and cancelled; D-pad travel through Backup's rail, ending at the membership gate
 * when connecting Baidu; and a feedback report submitted, opened and withdrawn. Tests that need a
 * session call standIns.signIn before start(), and start() keeps the controller so that the @After
 * hook can end the activity.
 */
package com.caltania.winns.cloud

import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.requestFocus
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.WinNsActivity
import com.caltania.winns.backup.save.end
import com.caltania.winns.backup.save.press
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The broker jobs as the app joins them: WinNsActivity against the stand-ins from stubs/, unpaid. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CloudBrokerJobsTest {
    /**
     * An empty rule: start() builds the activity, and the rule only reads its composition.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Uses the defaults: unpaid, with the servers on free loopback ports written into the manifest
     * meta-data.
     */
    @get:Rule
    val standIns = CloudStandIns()

    /**
     * Set by start(), and null when a test fails before launch.
     */
    private var controller: ActivityController<WinNsActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            compose.end(it)
        }
    }

    /**
     * setup() takes the activity through to resumed. The returned activity is needed for key
     * presses and for the shadow's started intents.
     */
    private fun start() = Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }.get()

    /**
     * Waits up to 10 s for at least one match and does not enforce uniqueness.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(text: String) = waitFor(hasText(text))

    private fun waitForTag(tag: String) = waitFor(hasTestTag(tag))

    /**
     * Matches tags ending in a server-issued id. A node without a tag is compared as "", so it
     * matches only an empty prefix. The string argument only labels failure messages.
     */
    private fun tagStartsWith(prefix: String) = SemanticsMatcher("tag $prefix…") {
        it.config.getOrElse(SemanticsProperties.TestTag) { "" }.startsWith(prefix)
    }

    /**
     * Does not sign in, so callers that need a session sign in first.
     */
    private fun openAccountDialog() {
        start()
        waitForTag("obnofen-home-player-avatar")
        compose.onNodeWithTag("obnofen-home-player-avatar").performClick()
    }

    @Test
    fun signInOnceWithAWrongPasswordThenInAndOutFromTheAccountDialog() {
        openAccountDialog()
        waitForText("登录 winNS 官方账号")
        // Field order is composition order: the first text field takes the username and the second
        // the password.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(CloudStandIns.SEED_USER)
        // Each attempt empties the password field, the username stays.
        fun submit(password: String) {
            compose.onAllNodes(hasSetTextAction())[1].performTextInput(password)
            compose.onNodeWithText("登录账号").performClick()
        }
        submit("not-the-password")
        // The broker's error code appears in the message, and the dialog stays on the login form.
        waitForText("登录失败: WINNS_INVALID_CREDENTIALS")
        compose.onNodeWithText("登录 winNS 官方账号").assertExists()

        submit(CloudStandIns.SEED_PASSWORD)
        waitForText("winNS 用户中心")
        compose.onNodeWithText("UID: u-player-one").assertExists()

        compose.onNodeWithText("退出登录").performClick()
        waitForText("已退出当前账号")
        compose.onNodeWithText("登录 winNS 官方账号").assertExists()
    }

    @Test
    fun membershipScreenSignedInShowsUnpaidAndPlansAndAnOrderIsCreatedListedAndCancelled() {
        standIns.signIn()
        openAccountDialog()
        waitForText("winNS 用户中心")
        compose.onNodeWithText("会员中心").performClick()
        // Waits for the plan button to be enabled, not merely drawn, before it is clicked.
        waitFor(hasTestTag("membership-plan-MONTH") and isEnabled())
        waitForText("未开通会员")
        compose.onNodeWithText("账号：u-player-one").assertExists()

        // The new order opens at once (its checkout goes to pay.example, which nothing answers).
        compose.onNodeWithTag("membership-plan-MONTH").performClick()
        waitFor(hasTestTag("membership-order-status") and hasText("待支付"))
        // Back leaves the order for the overview, where the order list opens.
        compose.onNodeWithTag("membership-back").performClick()
        waitForTag("membership-orders-btn")
        compose.onNodeWithTag("membership-orders-btn").performClick()
        // The order id is issued by the broker, so the test matches on the tag prefix.
        val order = tagStartsWith("membership-order-ord_")
        waitFor(order)
        compose.onNode(order).performClick()
        waitForTag("membership-order-cancel")
        compose.onNodeWithTag("membership-order-cancel").performScrollTo().performClick()
        waitFor(hasTestTag("membership-order-status") and hasText("已取消"))
    }

    @Test
    fun padKeysWalkBackupsRailAndSectionsToSignInThereAndTheAccountShowsThenBaiduConnectStopsAtTheMembershipGate() {
        // Not signed in, so Backup's cloud sections start with their sign-in state.
        val activity = start()
        waitForTag("obnofen-action-home-cloud-library")
        compose.onNodeWithTag("obnofen-action-home-cloud-library").requestFocus()
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        // Backup opens with its rail focused. Up from a rail button below the first goes to the one above it.
        waitFor(hasTestTag("backup-section-GAME_ARCHIVES") and isFocused())
        // Traced, the rail order is GAME_ARCHIVES, OSS_SAVES, TASKS, with the account section two
        // steps below OSS_SAVES: Down twice reaches TASKS, and Up lands on OSS_SAVES.
        repeat(2) { compose.press(activity, KeyEvent.KEYCODE_DPAD_DOWN) }
        compose.press(activity, KeyEvent.KEYCODE_DPAD_UP)
        compose.onNodeWithTag("backup-section-OSS_SAVES").assertIsFocused()
        // Left from 传输任务's first filter returns to its own rail button.
        compose.press(activity, KeyEvent.KEYCODE_DPAD_DOWN)
        // A opens the focused rail section, and Right moves into its content.
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        compose.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.onNodeWithTag("backup-tasks-filter-ALL").assertIsFocused()
        compose.press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        compose.onNodeWithTag("backup-section-TASKS").assertIsFocused()
        // Signed out, 云存档's buttons are off: Right lands on its status panel.
        compose.press(activity, KeyEvent.KEYCODE_DPAD_UP)
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        compose.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        // The status panel container itself takes focus, so the test matches it by its label text.
        compose.onNode(isFocused() and hasAnyDescendant(hasText("连接状态"))).assertExists()
        // From 账号与连接, Right enters the section's content.
        compose.press(activity, KeyEvent.KEYCODE_DPAD_LEFT)
        repeat(2) { compose.press(activity, KeyEvent.KEYCODE_DPAD_DOWN) }
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        // Right is pressed only once the sign-in button is enabled.
        waitFor(hasText("登录 winNS") and isEnabled())
        compose.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        compose.onNodeWithTag("backup-winns-account-action").assertIsFocused()
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        waitForTag("backup-winns-login-dialog")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(CloudStandIns.SEED_USER)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(CloudStandIns.SEED_PASSWORD)
        compose.onNodeWithTag("backup-winns-login-submit").performClick()

        // The account shows in the section the user was in, once its overview completes.
        waitFor(hasText("退出 winNS") and isEnabled())
        compose.onNodeWithText("已登录").assertExists()
        waitFor(hasText("连接百度账号") and isEnabled())
        // Down walks the section's controls and panels in order, down to 连接百度账号.
        compose.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        val connect = hasTestTag("backup-connect-baidu") and isFocused()
        // Presses Down only while the connect button is not focused, so 10 is a ceiling rather
        // than the number of steps. If focus never arrives, A hits another control and the wait
        // for the gate message fails.
        repeat(10) { if (compose.onAllNodes(connect).fetchSemanticsNodes().isEmpty()) compose.press(activity, KeyEvent.KEYCODE_DPAD_DOWN) }
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        // The broker's unpaid answer stops the connect before any consent page opens; the drained
        // queue holds no VIEW intent.
        waitForText("此云操作需要有效会员，请前往会员中心。任务进度和已有数据已保留。")
        // No consent page was opened.
        assertNull(generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW })
    }

    @Test
    fun aFeedbackReportIsSubmittedListedOpenedAndWithdrawn() {
        standIns.signIn()
        start()
        waitForTag("obnofen-action-home-captures")
        compose.onNodeWithTag("obnofen-action-home-captures").performClick()
        waitForTag("captures-support-entry")
        compose.onNodeWithTag("captures-support-entry").performClick()
        waitForText("新建反馈")
        compose.onNodeWithText("新建反馈").performClick()
        waitForText("发送内容预览")
        // The first text field is the report description that is checked after reopening.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("游戏启动后黑屏")
        compose.onNodeWithText("发送内容预览").performClick()
        waitForTag("support-consent")
        // The consent box is scrolled into view and ticked before submitting.
        compose.onNodeWithTag("support-consent").performScrollTo().performClick()
        compose.onNodeWithTag("support-submit").performClick()
        waitForTag("support-receipt")

        compose.onNodeWithText("我的反馈").performClick()
        val report = tagStartsWith("support-report-")
        waitFor(report)
        compose.onNode(report).performScrollTo().performClick()
        waitForText("游戏启动后黑屏")
        compose.onNodeWithText("暂无回复").assertExists()

        compose.onNodeWithText("返回").performClick()
        waitForText("撤回")
        compose.onNodeWithText("撤回").performScrollTo().performClick()
        // The list button and the dialog's confirm button share this text, so the test requires an
        // ancestor dialog.
        compose.onNode(hasText("撤回") and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        // The app drops it from the list once the stand-in took the withdrawal.
        compose.waitUntil(10_000) { compose.onAllNodes(report).fetchSemanticsNodes().isEmpty() }
    }
}
