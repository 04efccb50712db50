/*
 * Tests ControllersViewModel over a FakeUserPreferencesRepository, and ControllerProbeSession on
 * its own. Around each test the main dispatcher is replaced by an UnconfinedTestDispatcher, so
 * coroutines the view model starts on Main run eagerly during onAction and state can be read right
 * after the call. The repository's gate holds a write open until the test completes it. The probe
 * tests feed key and motion events with explicit timestamps and read session.snapshot.
 */
package dev.obnofen.feature.controllers

import dev.obnofen.core.domain.ConfirmButtonPreference
import dev.obnofen.core.domain.FakeUserPreferencesRepository
import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Rules of the controllers view model (saving, paging, device choice) and of the input-test session. */
// Robolectric keeps Dispatchers.Main (Android handler) inside the sandbox.
@RunWith(AndroidJUnit4::class)
@OptIn(ExperimentalCoroutinesApi::class)
class ControllersRulesTest {
    private val repository = FakeUserPreferencesRepository()

    @Before
    fun mainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @After
    fun resetMainDispatcher() = Dispatchers.resetMain()

    /**
     * Only id and name vary between devices built here; the other constructor arguments are fixed
     * values.
     */
    private fun device(id: String, name: String) = ControllerDeviceUi(id, name, "Generic HID", "USB", false, false, 2, "Not reported")

    @Test
    fun failedSaveRestoresTheLayoutAndReportsTheError() {
        val viewModel = ControllersViewModel(repository)
        // The eager dispatcher has already run the configuration load, so loading is over right
        // after construction.
        assertFalse(viewModel.state.value.configurationLoading)
        // The gate suspends the next write until it is completed, and failure makes that write
        // throw.
        repository.gate = CompletableDeferred()
        repository.failure = IOException("disk full")
        viewModel.onAction(ControllersUiAction.PageRequested(ControllersPage.BUTTON_LAYOUT))
        viewModel.onAction(ControllersUiAction.LayoutPresetSelected(ControllerLayoutPreset.NINTENDO_STYLE))
        // Shown at once while the write runs; paging and Back wait for it.
        assertTrue(viewModel.state.value.saving)
        assertEquals(ControllerLayoutPreset.NINTENDO_STYLE, viewModel.state.value.configuration.layoutPreset)
        // Back is held while saving, so the page stays on the layout.
        viewModel.onAction(ControllersUiAction.Back)
        assertEquals(ControllersPage.BUTTON_LAYOUT, viewModel.state.value.page)

        // Completing the gate lets the write fail. Saving then ends, the layout rolls back to
        // STANDARD, the error message is shown and the stored confirm button stays SOUTH.
        repository.gate!!.complete(Unit)
        val state = viewModel.state.value
        assertFalse(state.saving)
        assertEquals(ControllerLayoutPreset.STANDARD, state.configuration.layoutPreset)
        assertEquals("disk full", state.error)
        assertEquals(ConfirmButtonPreference.SOUTH, repository.stored.value.confirmButton)
    }

    @Test
    fun backLeavesSubPagesFirstThenTheScreen() = runTest {
        val viewModel = ControllersViewModel(repository)
        viewModel.onAction(ControllersUiAction.PageRequested(ControllersPage.GAME_INPUT))
        viewModel.onAction(ControllersUiAction.Back)
        assertEquals(ControllersPage.OVERVIEW, viewModel.state.value.page)
        viewModel.onAction(ControllersUiAction.Back)
        assertEquals(ControllersUiEffect.NavigateBack, viewModel.effects.first())
    }

    @Test
    fun selectionFollowsTheDeviceList() {
        val viewModel = ControllersViewModel(repository)
        val zed = device("2", "Zed pad")
        val alpha = device("1", "Alpha pad")
        viewModel.onAction(ControllersUiAction.DevicesChanged(listOf(zed, alpha)))
        // The first device in the given order is chosen; the list itself is sorted by name.
        assertEquals("2", viewModel.state.value.selectedDeviceId)
        assertEquals(listOf("Alpha pad", "Zed pad"), viewModel.state.value.devices.map { it.name })
        viewModel.onAction(ControllersUiAction.DeviceSelected("1"))
        // A new list that still holds the selected id keeps it, and a list without that id falls
        // back to its first device.
        viewModel.onAction(ControllersUiAction.DevicesChanged(listOf(zed, alpha, device("3", "New pad"))))
        assertEquals("1", viewModel.state.value.selectedDeviceId)
        viewModel.onAction(ControllersUiAction.DevicesChanged(listOf(zed)))
        assertEquals("2", viewModel.state.value.selectedDeviceId)
        // An id absent from the list clears the selection.
        viewModel.onAction(ControllersUiAction.DeviceSelected("gone"))
        assertNull(viewModel.state.value.selectedDeviceId)
    }

    @Test
    fun startHeldForASecondEndsTheInputTest() {
        val session = ControllerProbeSession()
        // A key before start() leaves the session inactive; after start(), pressed keys and the
        // device name are tracked.
        session.key(4, "Pad", "BUTTON_A", true, 0L, false, false)
        assertFalse(session.snapshot.active)
        session.start()
        session.key(4, "Pad", "BUTTON_A", true, 10L, false, false)
        assertEquals(setOf("BUTTON_A"), session.snapshot.pressed)
        assertEquals("Pad", session.snapshot.deviceName)
        // A short hold and a canceled long hold keep the test running.
        session.key(4, "Pad", "BUTTON_START", true, 100L, true, false)
        session.key(4, "Pad", "BUTTON_START", false, 600L, true, false)
        session.key(4, "Pad", "BUTTON_START", true, 1_000L, true, false)
        session.key(4, "Pad", "BUTTON_START", false, 2_500L, true, true)
        assertTrue(session.snapshot.active)
        assertEquals("BUTTON_START ↑", session.snapshot.lastEvent)
        // Start goes down at 3000 ms, repeats at 3500 and comes up at 4000. Timed from the first
        // down, that is a 1000 ms hold, so the test ends; timed from the repeat, it would be only
        // 500 ms.
        session.key(4, "Pad", "BUTTON_START", true, 3_000L, true, false)
        session.key(4, "Pad", "BUTTON_START", true, 3_500L, true, false)
        session.key(4, "Pad", "BUTTON_START", false, 4_000L, true, false)
        assertFalse(session.snapshot.active)
    }

    @Test
    fun motionKeepsFiniteAxesOfTheCurrentDevice() {
        val session = ControllerProbeSession()
        session.start()
        session.key(1, "First", "BUTTON_B", true, 0L, false, false)
        // Device 2 sends 40 finite axes A0 to A39 with values i/40, plus a NaN axis. The snapshot
        // keeps 32, drops the NaN one, and A20 reads 20/40 = 0.5.
        session.motion(2, "Second", (0 until 40).associate { "A$it" to it.toFloat() / 40f } + ("BAD" to Float.NaN))
        val snapshot = session.snapshot
        // Another device resets the pressed keys; NaN never takes one of the 32 slots.
        assertEquals("Second", snapshot.deviceName)
        assertTrue(snapshot.pressed.isEmpty())
        assertEquals(32, snapshot.axes.size)
        assertFalse("BAD" in snapshot.axes)
        assertEquals(0.5f, snapshot.axes.getValue("A20"))
        // Removing the current device ends the session.
        session.deviceRemoved(2)
        assertFalse(session.snapshot.active)
    }
}
