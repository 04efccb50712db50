/*
 * Shows design system dialogs, spinners and the file browser in a fresh Robolectric activity for
 * each test. They are driven by touch through the compose rule and by controller keys sent as
 * platform key events to the topmost window. confirmed and dismissed count the dialog's callbacks,
 * so each test can check which path ran. The activity is built in show and torn down after the
 * test, its content cleared first.
 */
package dev.obnofen.core.designsystem

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import android.view.KeyEvent as NativeKeyEvent
import android.view.View
import androidx.compose.ui.test.assertIsFocused
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The confirmation dialog's safe and destructive paths, a spinner choosing a value, and the file browser. */
@RunWith(AndroidJUnit4::class)
class HandheldDialogAndSpinnerTest {
    /**
     * An empty rule: show creates the activity, so the rule only finds nodes, performs touches and
     * waits for idle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * Null until show runs, so teardown has nothing to close for a test that never showed content.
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
     * JUnit makes a new instance for each test method, so both counters start at zero every time.
     */
    private var confirmed = 0
    private var dismissed = 0

    private fun show(content: @Composable () -> Unit) {
        controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller!!.get()
        // Every test's content is wrapped in the default theme.
        activity.setContent { ObnoFenTheme { content() } }
        compose.waitForIdle()
    }

    // A controller's down and up, dispatched like the platform does to the top window (the dialog or
    // menu), then the main looper is run.
    private fun press(keyCode: Int) {
        // The private mViews list, read by reflection, holds every added root view; the last one
        // is taken as the top window.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        val roots = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>
        val top = roots.last() as View
        // A full press, with down and then up on the same key code.
        top.dispatchKeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_DOWN, keyCode))
        top.dispatchKeyEvent(NativeKeyEvent(NativeKeyEvent.ACTION_UP, keyCode))
        // Waiting for idle lets the recomposition and callbacks caused by the key run before the
        // assertions.
        compose.waitForIdle()
    }


    /**
     * The dialog's callbacks feed the two counters, and busy is passed through as given.
     */
    private fun showConfirmation(busy: Boolean = false) = show {
        HandheldConfirmationDialog(
            title = "删除存档",
            message = "删除后无法恢复。",
            confirmText = "删除",
            onConfirm = { confirmed++ },
            onDismiss = { dismissed++ },
            busy = busy,
        )
    }

    @Test
    fun destructiveActionRunsOnlyFromItsOwnButton() {
        showConfirmation()
        // A touch on the destructive button confirms once and does not dismiss.
        compose.onNodeWithText("删除").performClick()
        assertEquals(1, confirmed)
        assertEquals(0, dismissed)
    }

    @Test
    fun safeActionHoldsFocusAndTheControllerKeysChooseIt() {
        showConfirmation()
        // The south button confirms the focused safe action; B dismisses the dialog.
        compose.onNodeWithText("取消").assertIsFocused()
        press(NativeKeyEvent.KEYCODE_BUTTON_A)
        assertEquals(1, dismissed)
        press(NativeKeyEvent.KEYCODE_BUTTON_B)
        // Each key dismisses once, so the count reaches 2, and the destructive callback never
        // runs.
        assertEquals(2, dismissed)
        assertEquals(0, confirmed)
    }

    @Test
    fun busyDialogTakesNeitherAction() {
        showConfirmation(busy = true)
        // While busy, touches on both buttons and the B key all run no callback.
        compose.onNodeWithText("删除").performClick()
        compose.onNodeWithText("取消").performClick()
        press(NativeKeyEvent.KEYCODE_BUTTON_B)
        assertEquals(0, confirmed)
        assertEquals(0, dismissed)
    }

    @Test
    fun spinnerChoosesAValueByTouchAndByController() {
        val items = listOf("low" to "低", "mid" to "中", "high" to "高")
        // value is snapshot state created outside the composition, so onSelect's write recomposes
        // the row and the test reads the result directly.
        var value by mutableStateOf("mid")
        show {
            // expanded is remembered inside the content, so only the row's click opens the menu.
            var expanded by remember { mutableStateOf(false) }
            Box {
                HandheldListRow(onClick = { expanded = true }) {
                    Text("画质")
                    // The row shows the label of the item whose key equals value; first throws if
                    // no key matches.
                    HandheldSpinnerValue(text = items.first { it.first == value }.second, expanded = expanded, modifier = Modifier.weight(1f))
                }
                // The menu is anchored to a box at the row's bottom end, as wide as the spinner
                // anchor.
                Box(Modifier.align(Alignment.BottomEnd).width(handheldSpinnerAnchorWidth)) {
                    HandheldSpinnerMenu(
                        expanded = expanded,
                        items = items.map { (key, label) -> HandheldSpinnerItem(key, label, selected = key == value) },
                        onDismiss = { expanded = false },
                        onSelect = { value = it.key; expanded = false },
                    )
                }
            }
        }
        compose.onNodeWithText("画质").performClick()
        // Items are found through a tag made from their key.
        compose.onNodeWithTag("obnofen-handheld-spinner-item-high").performClick()
        compose.waitForIdle()
        assertEquals("high", value)
        // onSelect also sets expanded to false, so the menu's tag is gone and the row shows the
        // new label.
        compose.onNodeWithTag("obnofen-handheld-spinner-menu").assertDoesNotExist()
        compose.onNodeWithText("高").assertExists()

        // With a controller, the open menu starts on the current value; up then A picks the one above.
        compose.onNodeWithText("画质").performClick()
        // value is now high, so focus opens there; up moves to mid, the entry above it in list
        // order.
        compose.onNodeWithTag("obnofen-handheld-spinner-item-high").assertIsFocused()
        press(NativeKeyEvent.KEYCODE_DPAD_UP)
        compose.onNodeWithTag("obnofen-handheld-spinner-item-mid").assertIsFocused()
        press(NativeKeyEvent.KEYCODE_BUTTON_A)
        // A picks the focused item through the same onSelect.
        assertEquals("mid", value)
    }

    @Test
    fun spinnerDialogStartsOnASelectedItemBelowItsFirstScreen() {
        show {
            // Forty items with the 30th selected, so the selection starts below the list's first
            // screen.
            HandheldSpinnerDialog(
                title = "分辨率",
                items = (1..40).map { HandheldSpinnerItem("r$it", "选项 $it", selected = it == 30) },
                onSelected = {},
                onDismiss = {},
            )
        }
        // The selected item holds focus as soon as the dialog opens, even though it starts
        // off-screen.
        compose.onNodeWithTag("obnofen-handheld-spinner-item-r30").assertIsFocused()
    }

    @Test
    fun fileBrowserOpensItemsAndRunsAnItemsMenuAction() {
        // Action 7 is passed true as its third argument and action 8 is passed false.
        val rename = HandheldUtilityAction(7, "重命名", true)
        // A folder item with no actions, and a file item with two.
        val items = listOf(
            HandheldFileItem("Games", "Games", "文件夹", true, emptyList()),
            HandheldFileItem("Games/setup.exe", "setup.exe", "12 MB", false, listOf(rename, HandheldUtilityAction(8, "删除", false))),
        )
        // Both lists record callback arguments in order, so the test checks exactly which calls
        // ran.
        val opened = mutableListOf<String>()
        val acted = mutableListOf<Pair<String, Int>>()
        show {
            HandheldFileBrowser(
                title = "选择游戏",
                path = "/sdcard/Download",
                items = items,
                grid = false,
                onOpen = { opened += it.relativePath },
                onFileAction = { file, action -> acted += file.relativePath to action.id },
                onBack = {},
                onHome = {},
                onToggleView = {},
                onLegacy = {},
            )
        }
        // A click on the folder's row opens it by its relative path.
        compose.onNodeWithText("Games").performClick()
        assertEquals(listOf("Games"), opened)
        // The long press opens the item's menu; only its enabled action can be chosen.
        compose.onNodeWithTag("file-Games/setup.exe").performTouchInput { longClick() }
        // The click on action 8 records nothing; the click on action 7 records one pair and closes
        // the menu.
        compose.onNodeWithTag("obnofen-handheld-spinner-item-8").performClick()
        compose.onNodeWithTag("obnofen-handheld-spinner-item-7").performClick()
        compose.waitForIdle()
        assertEquals(listOf("Games/setup.exe" to 7), acted)
        compose.onNodeWithTag("obnofen-handheld-spinner-menu").assertDoesNotExist()
    }
}
