/*
 * Renders a sample screen of the design system in a Robolectric activity with a landscape 640 by
 * 360 dp xhdpi configuration and native graphics, then builds the screenshot by hand. The
 * activity's window is captured first. Every other root view known to the window manager is then
 * painted centred on top, each after a half-opacity black layer. The PNG goes to
 * target/screenshots and is only checked to be non-empty. Afterwards the composed content is
 * cleared before the activity is paused, stopped and destroyed, so the dialog's window goes first.
 */
package dev.obnofen.core.designsystem

import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.aijiku.winns.Screens
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.domain.AppearancePreference
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Draws a test screen of the design system (theme, buttons, rows, spinner, indicator, a dialog) to a PNG. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
class DesignSystemScreenshotTest {
    /**
     * An empty rule: the test builds its own activity and sets the content, so the rule only
     * drives the clock and waits for idle.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun writesTheDesignSystemScreen() {
        // setup takes the activity through create, start and resume, so it has a window that can
        // be drawn.
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent {
            // The appearance is pinned to DARK rather than taken from the device.
            ObnoFenTheme(appearance = AppearancePreference.DARK) {
                // Buttons on the left, rows on the right: the dialog in the middle leaves both in view.
                Column(Modifier.padding(horizontal = 20.dp, vertical = 12.dp)) {
                    Text("设计系统", style = MaterialTheme.typography.headlineMedium)
                    // weight(1f) gives this row the height that the title and the action bar leave
                    // over.
                    Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Column(Modifier.width(150.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                            HandheldButton("开始游戏", {}, Modifier.fillMaxWidth())
                            HandheldButton("返回", {}, Modifier.fillMaxWidth(), primary = false)
                            HandheldButton("不可用", {}, Modifier.fillMaxWidth(), enabled = false)
                            HandheldCompactButton("刷新", {}, icon = "↻")
                        }
                        Column(Modifier.width(170.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            HandheldListRow(onClick = {}) {
                                Text("画质")
                                // The value takes the row width left after the label.
                                HandheldSpinnerValue(text = "高", expanded = false, modifier = Modifier.weight(1f))
                            }
                            HandheldListRow(onClick = {}, selected = true) {
                                Text("同步", Modifier.weight(1f))
                                HandheldToggleIndicator(checked = true)
                            }
                            HandheldLoadingIndicator(Modifier.align(Alignment.CenterHorizontally), size = 28.dp)
                        }
                    }
                    HandheldActionBar(
                        listOf(
                            HandheldActionCommand(HandheldActionHint("B", "返回"), {}),
                            HandheldActionCommand(HandheldActionHint("A", "确认"), {}, selected = true),
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // Composed after the Column, inside the theme, and held to 280 dp wide and at most
                // 220 dp high, which fits inside the 640 by 360 dp screen.
                HandheldConfirmationDialog(
                    title = "删除存档",
                    message = "删除后无法恢复，确定要删除吗？",
                    confirmText = "删除",
                    onConfirm = {},
                    onDismiss = {},
                    minWidth = 280.dp,
                    maxWidth = 280.dp,
                    maxHeight = 220.dp,
                )
            }
        }
        // Moving the test clock by a second lets time-driven content run before the capture.
        compose.mainClock.advanceTimeBy(1_000)
        compose.waitForIdle()

        // The activity's window, then each other window (the dialog) drawn centred over it, behind a
        // dim like the platform's.
        val bitmap = Screens.capture(activity)
        val canvas = Canvas(bitmap)
        for (root in windowRoots().filter { it !== activity.window.decorView }) {
            // Alpha 128 out of 255 is about half-opaque black, laid over everything drawn so far.
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            // The shift centres the root: at xhdpi the bitmap is 1280 px wide, so a 600 px wide
            // root moves right by (1280 - 600) / 2 = 340 px.
            canvas.translate((bitmap.width - root.width) / 2f, (bitmap.height - root.height) / 2f)
            root.draw(canvas)
            // restore undoes the translation, so the next window is placed from the origin again.
            canvas.restore()
        }
        val out = Screens.writePng(bitmap, File("target/screenshots/designsystem.png"))
        // Only checks that bytes were written; no pixels are compared.
        assertTrue(out.length() > 0)

        // Clearing the content first removes the dialog's window while the activity still exists.
        compose.clearContent(activity)
        controller.pause().stop().destroy()
    }

    private fun windowRoots(): List<View> {
        // Reflection on WindowManagerGlobal's private mViews list gives every root view currently
        // added, the dialog's included.
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        // filterIsInstance drops any entry that is not a View.
        return (global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<*>)
            .filterIsInstance<View>()
    }
}
