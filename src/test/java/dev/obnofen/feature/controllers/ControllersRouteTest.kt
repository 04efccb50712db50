/*
 * Composes ControllersRoute in a Robolectric ComponentActivity with a
 * FakeUserPreferencesRepository. Its host lambdas log navigation names into opened and
 * controller-event flags into testing. The tests then check visible text, the host callbacks and
 * the stored preferences. The compose rule is empty, so show builds the activity, and
 * closeActivity clears the content and destroys the activity after each test.
 */
package dev.obnofen.feature.controllers

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.FakeUserPreferencesRepository
import dev.obnofen.input.controller.ControllerCapabilities
import dev.obnofen.input.controller.ControllerConnection
import dev.obnofen.input.controller.ControllerDevice
import dev.obnofen.input.controller.ControllerFamily
import dev.obnofen.input.controller.ControllerId
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The controllers screen through its route, as the activity shows it, with an in-memory preferences store. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w960dp-h720dp-land")
class ControllersRouteTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Set by show; when a test never reaches it, closeActivity does nothing.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }
    /**
     * Its stored flow is read after the UI acts, to see what the screen wrote.
     */
    private val repository = FakeUserPreferencesRepository()
    /**
     * Names of the host callbacks in call order.
     */
    private val opened = mutableListOf<String>()
    /**
     * Every Boolean passed to onControllerEvent; the tests read true as the input test starting
     * and false as it ending.
     */
    private val testing = mutableListOf<Boolean>()

    /**
     * One Bluetooth pad with six axes and 80 percent battery, matching the texts the overview test
     * expects.
     */
    private val pad = ControllerDevice(
        id = ControllerId("pad-7"),
        displayName = "Xbox Wireless Controller",
        family = ControllerFamily.XBOX,
        capabilities = ControllerCapabilities(axisCount = 6, supportsVibration = true, hasAnalogTriggers = false),
        connection = ControllerConnection.BLUETOOTH,
        batteryPercent = 80,
    )

    /**
     * Builds and sets up a new activity, keeps its controller for teardown, and composes the route
     * with a fixed last-input label. Waiting for idle lets the first frame lay out before queries.
     */
    private fun show(devices: List<ControllerDevice>) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()
        activity.setContent {
            ObnoFenTheme {
                ControllersRoute(
                    connectedControllers = devices,
                    lastInput = "BUTTON_A",
                    preferences = repository,
                    onBack = { opened += "back" },
                    onControllerEvent = { testing += it },
                    onOpenBluetooth = { opened += "bluetooth" },
                    onOpenInputSettings = { opened += "profiles" },
                    onOpenHome = { opened += "home" },
                )
            }
        }
        compose.waitForIdle()
    }

    @Test
    fun overviewListsTheControllerAndOpensBluetooth() {
        show(listOf(pad))
        // The header counts the single device, and its name, battery, axis count and the last
        // input each appear as text.
        compose.onNodeWithText("已连接 1 个控制器").assertExists()
        compose.onNodeWithText("Xbox Wireless Controller").assertExists()
        compose.onNodeWithText("80%").assertExists()
        compose.onNodeWithText("6 个轴").assertExists()
        compose.onNodeWithText("BUTTON_A").assertExists()
        compose.onNodeWithTag("obnofen-action-controllers-bluetooth").performClick()
        compose.waitForIdle()
        assertEquals(listOf("bluetooth"), opened)
    }

    @Test
    fun buttonLayoutSavesEastConfirm() {
        show(emptyList())
        // With no devices the overview shows its empty-state text, and the layout page can still
        // be opened.
        compose.onNodeWithText("未连接控制器").assertExists()
        compose.onNodeWithTag("obnofen-action-controllers-open-layout").performClick()
        compose.onNodeWithTag("obnofen-action-controllers-layout-nintendo").performClick()
        compose.waitForIdle()
        // The clicked preset writes EAST as the confirm button to the repository, and its option
        // shows as selected.
        assertEquals(ConfirmButtonPreference.EAST, repository.stored.value.confirmButton)
        compose.onNodeWithTag("obnofen-action-controllers-layout-nintendo").assertIsSelected()
    }

    @Test
    fun inputTestAndGameInputReachTheHost() {
        show(listOf(pad))
        compose.onNodeWithTag("obnofen-action-controllers-test").performClick()
        compose.onNodeWithText("开始测试").performClick()
        compose.waitForIdle()
        // Starting the test reports true to the host; the Back that follows reports false.
        assertEquals(true, testing.last())
        // Back on a sub-page returns to the overview, and leaving the page ends the test.
        compose.onNodeWithTag("obnofen-action-controllers-back").performClick()
        compose.waitForIdle()
        assertEquals(false, testing.last())
        compose.onNodeWithTag("obnofen-action-controllers-game-input").performClick()
        compose.onNodeWithTag("obnofen-action-controllers-profiles").performClick()
        compose.onNodeWithTag("obnofen-action-controllers-games").performClick()
        compose.waitForIdle()
        // Profiles and games on the game-input page reach the host, recorded in that order; the
        // earlier bluetooth and back callbacks never fired.
        assertEquals(listOf("profiles", "home"), opened)
    }
}
