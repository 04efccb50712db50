/*
 * Drives the container management screen inside a Robolectric ComponentActivity on a wide
 * landscape configuration. Two containers are created, and the screen must list both of them.
 * Picking a new SCREEN_SIZE option for the second container must then persist to ContainerManager
 * and show a confirmation text. The option to pick is computed from the config port before the UI
 * starts, so the test knows which tagged node to click. The activity controller is kept in a field
 * so the After hook can clear the Compose content and tear the activity down once the test ends.
 */
package com.caltania.winns.container

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.container.ContainerManager
import com.caltania.winns.backup.save.clearContent
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.runtime.CaltaniaRuntimeEngine
import com.caltania.winns.runtime.installRuntime
import com.caltania.winns.runtime.newContainer
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigReadResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class WinNsContainerManagementRouteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until a test builds the activity; closeActivity does nothing while it stays null.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            // Compose content is cleared first, and only then does the activity go through pause,
            // stop and destroy in lifecycle order.
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun myPcListsTwoContainersAndSavesAnEditedSetting() {
        installRuntime(context)
        newContainer(context, "winNS-1")
        val second = newContainer(context, "winNS-2")
        val configs = CaltaniaContainerConfigPort(context)
        val entry = runBlocking { (configs.read(second.id) as RuntimeConfigReadResult.Ready).snapshot }
            .entry(RuntimeConfigField.SCREEN_SIZE)!!
        // The editor opens scrolled to the current option; the one after it (before it, for the last) is in view.
        val current = entry.options.indexOfFirst { it.value == entry.value }
        // With options [a, b, c]: a current value of a (index 0) picks b, and c (index 2, the
        // lastIndex) picks b. A value not found gives indexOfFirst -1, which is below lastIndex,
        // so index 0 is chosen.
        val wanted = entry.options[if (current < entry.options.lastIndex) current + 1 else current - 1].value
        // setup brings the activity up to the resumed state; the controller is stored before use
        // so teardown still happens if a later step fails.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()
        activity.setContent {
            WinNsContainerManagementRoute(
                resumeGeneration = 0,
                containerInventory = CaltaniaContainerInventory(activity),
                containerConfigs = configs,
                runtimeEngine = CaltaniaRuntimeEngine(activity),
                onBack = {},
                onOpenLegacyEditor = {},
                onLaunchFailed = {},
            )
        }

        // The list fills in after composition, so the test polls for up to five seconds for the
        // second name before asserting that the first is displayed.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("winNS-2", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("winNS-1", substring = true).assertIsDisplayed()
        // Nodes are found by tags built from the container id, the config field name and the
        // option value; these must match the tags the route assigns.
        compose.onNodeWithTag("container-${second.id}").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("config-SCREEN_SIZE").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("config-SCREEN_SIZE").performClick()
        compose.onNodeWithTag("option-$wanted").performClick()

        // Persistence is checked in the container record itself, then the confirmation text in the
        // UI; both are polled because neither need be done when the click returns.
        compose.waitUntil(5_000) { ContainerManager(context).getContainerById(second.id)?.screenSize == wanted }
        compose.waitUntil(5_000) { compose.onAllNodesWithText("设置已保存", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
