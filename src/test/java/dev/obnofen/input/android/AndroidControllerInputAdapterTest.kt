/*
 * Uses Robolectric to check how AndroidControllerInputAdapter remaps key-down events. By default
 * BUTTON_A becomes DPAD_CENTER and BUTTON_B becomes BACK, and setEastButtonConfirms(true) swaps
 * the two. Any other button, or a face button from a source that is not a gamepad, gives null.
 */
package dev.obnofen.input.android

import android.view.InputDevice
import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AndroidControllerInputAdapterTest {
    /**
     * Builds a key-down event with device id 7 and the given source, which is a gamepad unless a
     * test says otherwise. The fixed id and source let a test see whether the remapped event keeps
     * the original device.
     */
    private fun key(code: Int, source: Int = InputDevice.SOURCE_GAMEPAD) =
        KeyEvent(10L, 20L, KeyEvent.ACTION_DOWN, code, 0, 0, 7, 0, 0, source)

    @Test
    fun southButtonConfirmsAndEastGoesBackByDefault() {
        val adapter = AndroidControllerInputAdapter()

        // The !! makes a null result fail the test with an exception before any assertion runs.
        val confirm = adapter.remapForCompose(key(KeyEvent.KEYCODE_BUTTON_A))!!
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, confirm.keyCode)
        assertEquals(7, confirm.deviceId)
        assertEquals(InputDevice.SOURCE_GAMEPAD, confirm.source)
        assertEquals(KeyEvent.KEYCODE_BACK, adapter.remapForCompose(key(KeyEvent.KEYCODE_BUTTON_B))!!.keyCode)
    }

    @Test
    fun eastConfirmLayoutSwapsTheTwoButtons() {
        val adapter = AndroidControllerInputAdapter()
        adapter.setEastButtonConfirms(true)

        assertEquals(KeyEvent.KEYCODE_BACK, adapter.remapForCompose(key(KeyEvent.KEYCODE_BUTTON_A))!!.keyCode)
        assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, adapter.remapForCompose(key(KeyEvent.KEYCODE_BUTTON_B))!!.keyCode)
    }

    @Test
    fun otherButtonsAndNonControllerSourcesAreNotRemapped() {
        val adapter = AndroidControllerInputAdapter()

        // A null result is how these tests read "not remapped". BUTTON_X gives null in the default
        // layout, and so does BUTTON_A when it arrives from a keyboard source.
        assertNull(adapter.remapForCompose(key(KeyEvent.KEYCODE_BUTTON_X)))
        assertNull(adapter.remapForCompose(key(KeyEvent.KEYCODE_BUTTON_A, InputDevice.SOURCE_KEYBOARD)))
    }
}
