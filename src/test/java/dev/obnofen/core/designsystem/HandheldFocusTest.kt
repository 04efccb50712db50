/*
 * Checks controller focus with two buttons registered on a focus coordinator, an empty touch
 * target and optional extra content, all inside the recovery host. show keeps the coordinator and
 * the host's navigation dispatcher in fields, so tests can query focus and push controller moves
 * directly. The tests cover initial focus, D-pad moves between registered targets, restoring the
 * last controller target after a touch, and where a dialog's focus starts.
 */
package dev.obnofen.core.designsystem

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.click
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.input.controller.FocusId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** Controller focus: initial focus, D-pad moves, recovery after touch, and dialog focus. */
@OptIn(ExperimentalTestApi::class)
@RunWith(AndroidJUnit4::class)
class HandheldFocusTest {
    /**
     * An empty rule: the activity is built in show, not by the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until show runs, so teardown skips tests that never showed content.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    // Dialogs and menus are closed before the activity goes, so no window outlives the test.
    @After
    fun closeActivity() {
        controller?.let {
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    /**
     * The two ids the buttons register with the coordinator.
     */
    private val left = FocusId("test.left")
    private val right = FocusId("test.right")
    /**
     * Assigned during composition in show, so it can only be read after show has run.
     */
    private lateinit var coordinator: HandheldFocusCoordinator
    /**
     * The callback handed over by the recovery host; the tests expect it to run a move at once, or
     * first to restore focus after a touch and then run it.
     */
    private var dispatcher: ((() -> Unit) -> Unit)? = null

    private fun show(initial: FocusId, extra: @Composable () -> Unit = {}) {
        // The window must hold window focus: recovery runs queued moves only in a focused window.
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup().windowFocusChanged(true)
        val activity = controller!!.get()
        activity.setContent {
            ObnoFenTheme {
                ControllerFocusRecoveryHost(onControllerNavigationReady = { dispatcher = it }) {
                    coordinator = rememberHandheldFocusCoordinator()
                    Column {
                        Row {
                            // handheldFocusTarget links each button to its id on the coordinator,
                            // so the coordinator can report and move focus between them.
                            HandheldButton("左", {}, Modifier.handheldFocusTarget(left, coordinator))
                            HandheldButton("右", {}, Modifier.handheldFocusTarget(right, coordinator))
                        }
                        // An 80 dp box with nothing focusable in it, used as a neutral spot to
                        // touch.
                        Box(Modifier.size(80.dp).testTag("blank"))
                        extra()
                    }
                    // Asks for initial to be the first focused target.
                    RequestInitialHandheldFocus(initial, coordinator)
                }
            }
        }
        compose.waitForIdle()
    }

    @Test
    fun initialFocusLandsOnTheRequestedTarget() {
        show(initial = right)
        // Only the requested target is focused, and the node check confirms that Compose focus
        // agrees with the coordinator.
        assertTrue(coordinator.isFocused(right))
        assertFalse(coordinator.isFocused(left))
        compose.onNodeWithText("右").assertIsFocused()
    }

    @Test
    fun dpadMovesBetweenRegisteredTargets() {
        show(initial = left)
        // Each key goes to the node that currently has focus: right from left, then left from
        // right.
        compose.onNodeWithText("左").performKeyInput { pressKey(Key.DirectionRight) }
        compose.waitForIdle()
        assertTrue(coordinator.isFocused(right))
        compose.onNodeWithText("右").performKeyInput { pressKey(Key.DirectionLeft) }
        compose.waitForIdle()
        assertTrue(coordinator.isFocused(left))
        // An id that nothing registered cannot take focus.
        compose.runOnIdle { assertFalse(coordinator.requestFocus(FocusId("test.absent"))) }
    }

    @Test
    fun controllerInputAfterTouchFirstRestoresTheLastControllerTarget() {
        // A requester on a control that has no id on the coordinator.
        val stray = FocusRequester()
        show(initial = left) {
            HandheldButton("其他", {}, Modifier.focusRequester(stray))
        }
        assertTrue(coordinator.isFocused(left))
        // A touch takes over input, and focus then drifts to a control the coordinator does not know.
        compose.onNodeWithTag("blank").performTouchInput { click() }
        compose.runOnIdle { stray.requestFocus() }
        compose.waitForIdle()
        assertFalse(coordinator.isFocused(left))

        var moved = 0
        // After the touch, the dispatched move first puts focus back on left and then runs once,
        // which the wait for idle lets finish.
        compose.runOnIdle { dispatcher!!.invoke { moved++ } }
        compose.waitForIdle()
        assertEquals(1, moved)
        assertTrue(coordinator.isFocused(left))
        // Without a touch in between, the next move runs at once.
        compose.runOnIdle { dispatcher!!.invoke { moved++ } }
        // Asserted without a wait, because the move already ran inside runOnIdle.
        assertEquals(2, moved)
    }

    @Test
    fun dialogFocusStartsOnTheSafeAction() {
        show(initial = left) {
            // The dialog is composed alongside the buttons while left is requested as initial
            // focus, yet the dialog's safe button ends up focused.
            HandheldConfirmationDialog(
                title = "删除存档",
                message = "删除后无法恢复。",
                confirmText = "删除",
                onConfirm = {},
                onDismiss = {},
            )
        }
        compose.onNodeWithText("取消").assertIsFocused()
    }
}
