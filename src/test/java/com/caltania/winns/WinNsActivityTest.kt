/*
 * Exercises WinNsActivity's navigation on a 1280x800 landscape screen: the rail to Settings and
 * back, D-pad focus in the settings list, My PC entered by pad, and a PC's setting changed from
 * its option editor. start builds the activity, keeps its controller for closeActivity and waits
 * for the Home system rail, so every test begins on Home. Key presses go through the shared press
 * helper with the activity, except in the editor, where keys are sent to a node directly.
 */
package com.caltania.winns

import android.content.Context
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.requestFocus
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.container.ContainerManager
import com.caltania.winns.backup.save.end
import com.caltania.winns.backup.save.press
import com.caltania.winns.config.CaltaniaContainerConfigPort
import com.caltania.winns.runtime.installRuntime
import com.caltania.winns.runtime.newContainer
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigReadResult
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class WinNsActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by start and read only by closeActivity.
     */
    private var controller: ActivityController<WinNsActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            compose.end(it)
        }
    }

    @Test
    fun startsOnHomeAndTheRailOpensSettingsWhoseBackReturnsHome() {
        val activity = start()

        // The rail action goes through the home view model's effect and the effects collector.
        compose.onNodeWithTag("obnofen-action-home-settings").performClick()
        // The screen appears once the effect is collected, not in the same frame, hence the wait
        // of up to 5 seconds on its tag.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("obnofen-screen-settings").fetchSemanticsNodes().isNotEmpty() }

        // Run on the UI thread, where the activity's own callbacks run.
        compose.runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("obnofen-home-system-rail").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun start(): WinNsActivity {
        val activity = Robolectric.buildActivity(WinNsActivity::class.java).setup().also { controller = it }.get()
        // The rail being there means Home has composed, so callers can find Home's tags at once.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("obnofen-home-system-rail").fetchSemanticsNodes().isNotEmpty() }
        return activity
    }

    @Test
    fun rightFromThePrivacyCategoryKeepsFocusOnTheList() {
        val activity = start()
        compose.onNodeWithTag("obnofen-action-home-settings").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("obnofen-screen-settings").fetchSemanticsNodes().isNotEmpty() }
        // The click selects privacy and requestFocus then puts the focus on its row, so the key
        // starts from there.
        compose.onNodeWithTag("obnofen-settings-category-privacy").performClick().requestFocus()

        // The privacy pane has nothing to focus, so Right stays on its row.
        compose.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT, InputDevice.SOURCE_KEYBOARD)
        compose.onNodeWithTag("obnofen-settings-category-privacy").assertIsFocused()
    }

    @Test
    fun myPcOpenedByPadFocusesItsPcAndBackAndPadBReturnHome() {
        // With a PC there, the entry opens My PC rather than creating one.
        val pc = newContainer(ApplicationProvider.getApplicationContext(), "winNS-1")
        val activity = start()
        // The loop tries both exits in turn, each from a fresh entry into My PC, and each must
        // return Home without finishing the activity.
        val systemBack = { activity.onBackPressedDispatcher.onBackPressed() }
        val padB = { compose.press(activity, KeyEvent.KEYCODE_BUTTON_B) }
        for (back in listOf(systemBack, padB)) {
            compose.onNodeWithTag("obnofen-action-home-game-system.my_pc").requestFocus()
            compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
            // Focus must land on that PC's row, not just open the screen.
            compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("container-${pc.id}") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
            back()
            compose.waitUntil(5_000) { compose.onAllNodesWithTag("obnofen-home-system-rail").fetchSemanticsNodes().isNotEmpty() }
            assertFalse(activity.isFinishing)
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun myPcsSettingEditorOpenedByPadTakesTheFocusAndThePadChoosesAnotherOptionThatThePcKeeps() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        installRuntime(context)
        val pc = newContainer(context, "winNS-1")
        // The current screen size and its options come from the config port before the UI starts,
        // so the expected choice does not depend on the screen.
        val entry = runBlocking { (CaltaniaContainerConfigPort(context).read(pc.id) as RuntimeConfigReadResult.Ready).snapshot }
            .entry(RuntimeConfigField.SCREEN_SIZE)!!
        // If the value is not among the options this is -1, and the next line then expects the
        // first option with Down.
        val current = entry.options.indexOfFirst { it.value == entry.value }
        // Takes the option below unless the current one is last, then the one above; with options
        // [a, b, c] and value c, current is 2, equal to lastIndex, so the key is Up and wanted is
        // b.
        val (key, wanted) = if (current < entry.options.lastIndex) Key.DirectionDown to entry.options[current + 1] else Key.DirectionUp to entry.options[current - 1]
        val activity = start()
        compose.onNodeWithTag("obnofen-action-home-game-system.my_pc").requestFocus()
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("container-${pc.id}") and isFocused()).fetchSemanticsNodes().isNotEmpty() }
        // Both waits are needed: focus on the PC row, and the config rows loaded.
        compose.waitUntil(5_000) { compose.onAllNodesWithTag("config-SCREEN_SIZE").fetchSemanticsNodes().isNotEmpty() }
        // Right into the settings, Down to 分辨率, and A opens its editor with the focus on the current option.
        compose.press(activity, KeyEvent.KEYCODE_DPAD_RIGHT)
        val screenSize = hasTestTag("config-SCREEN_SIZE") and isFocused()
        // Presses Down at most 20 times and stops once the screen size row holds focus, so that
        // row must be within 20 steps.
        repeat(20) { if (compose.onAllNodes(screenSize).fetchSemanticsNodes().isEmpty()) compose.press(activity, KeyEvent.KEYCODE_DPAD_DOWN) }
        compose.press(activity, KeyEvent.KEYCODE_BUTTON_A)
        // The editor opens with the focus on the option holding the current value.
        compose.waitUntil(5_000) { compose.onAllNodes(hasTestTag("option-${entry.value}") and isFocused()).fetchSemanticsNodes().isNotEmpty() }

        // In the editor's window the D-pad moves to the next option and A (D-pad centre in the app) chooses it.
        compose.onNodeWithTag("option-${entry.value}").performKeyInput { pressKey(key) }
        compose.onNodeWithTag("option-${wanted.value}").assertIsFocused().performKeyInput { pressKey(Key.DirectionCenter) }
        // Polls storage until the container's screenSize equals the chosen value, so the choice
        // was saved.
        compose.waitUntil(5_000) { ContainerManager(context).getContainerById(pc.id)?.screenSize == wanted.value }
    }
}
