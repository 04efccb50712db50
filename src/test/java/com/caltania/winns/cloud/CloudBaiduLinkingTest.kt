/*
 * Drives WinNsActivity under Robolectric to link and then unlink a Baidu account for a signed-in
 * user whose membership the paid front reports as active. The test signs in before launch, walks
 * to the cloud settings and taps connect. It then catches the ACTION_VIEW intent the app fires and
 * passes that URI to completeBaiduConsent, so the broker holds the authorization before the app is
 * told to check it. The launched controller is kept in a field so the @After hook can end the
 * activity.
 */
package com.caltania.winns.cloud

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.WinNsActivity
import com.caltania.winns.backup.save.end
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** Linking a Baidu account from Backup, for a member (paid by the test's front), with the consent side door. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class CloudBaiduLinkingTest {
    /**
     * An empty compose rule launches no activity; it finds the composition of the activity the
     * test builds itself.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @get:Rule
    val standIns = CloudStandIns(paid = true)

    /**
     * Stays null if the test fails before launch, so closeActivity then does nothing.
     */
    private var controller: ActivityController<WinNsActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            compose.end(it)
        }
    }

    /**
     * Polls until at least one node matches and times out after 10 s; it does not require a single
     * match, so onNode can still fail when several nodes match.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        compose.waitUntil(10_000) { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Pass scroll = false for nodes with no scrollable ancestor, such as dialog buttons, because
     * performScrollTo fails on them.
     */
    private fun click(matcher: SemanticsMatcher, scroll: Boolean = true) {
        waitFor(matcher)
        compose.onNode(matcher).apply { if (scroll) performScrollTo() }.performClick()
    }

    @Test
    fun aBaiduAccountIsLinkedThroughTheConsentSideDoorAndUnlinked() {
        // Signs in through services built on the same Application, so the activity finds the
        // session already present when it starts.
        standIns.signIn()
        val activity = Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }.get()
        click(hasTestTag("obnofen-action-home-cloud-library"), scroll = false)
        click(hasTestTag("backup-section-CLOUD_SETTINGS"), scroll = false)
        click(hasText("连接百度账号") and isEnabled())

        // The app opened Baidu's consent page; the side door does what consenting there does.
        var browser: Intent? = null
        // Each poll idles the main looper so that queued work, including the app's startActivity,
        // runs. It then drains the started-activity queue until it returns null and keeps the
        // first VIEW intent.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            browser = generateSequence { shadowOf(activity).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_VIEW }
            browser != null
        }
        assertEquals("openapi.baidu.com", browser!!.data!!.host)
        // The state parameter of that URI names the broker session that the side door authorizes.
        standIns.completeBaiduConsent(browser!!.dataString!!)
        click(hasTestTag("backup-check-baidu-authorization"))
        waitFor(hasText("百度账号已连接"))
        // The quota comes from the netdisk stand-in, reached through the Baidu service origin setting.
        waitFor(hasText("已用 0 B / 2048.00 GiB"))

        click(hasTestTag("backup-unlink-baidu"))
        // Requiring a click action under a dialog narrows onNode to the confirm button.
        click(hasText("解绑") and hasClickAction() and hasAnyAncestor(isDialog()), scroll = false)
        // The connect button coming back enabled shows that the unlink has gone through.
        waitFor(hasText("连接百度账号") and isEnabled())
    }
}
