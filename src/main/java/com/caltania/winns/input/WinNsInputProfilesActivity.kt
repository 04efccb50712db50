/*
 * Opens the shared main screen in input-control editing mode and adapts controller input for it.
 * Key events go through the adapter's remap before normal dispatch. Controller motion goes to a
 * continuous-input handler that turns directions into synthetic key down/up pairs. The
 * confirm-button setting is read again on every resume.
 */
package com.caltania.winns.input

import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import com.caltania.MainActivity
import com.caltania.core.AppUtils
import dev.obnofen.input.android.AndroidControllerInputAdapter
import dev.obnofen.input.android.ControllerContinuousInputHandler
import dev.obnofen.input.android.toAndroidKeyCode

internal class WinNsInputProfilesActivity : MainActivity() {
    private val input = AndroidControllerInputAdapter()
    /**
     * The synthetic keys go straight to super.dispatchKeyEvent, so they bypass this class's remap.
     * A continuous direction is marked with repeat count 1.
     */
    private val navigation = ControllerContinuousInputHandler(
        onDirection = { direction, continuous ->
            val now = SystemClock.uptimeMillis()
            val event = KeyEvent(
                now, now, KeyEvent.ACTION_DOWN,
                direction.toAndroidKeyCode(), if (continuous) 1 else 0,
            )
            super.dispatchKeyEvent(event)
            super.dispatchKeyEvent(KeyEvent.changeAction(event, KeyEvent.ACTION_UP))
        },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extra is set before super.onCreate, so it is already on the intent when the base
        // class runs.
        intent.putExtra("edit_input_controls", true)
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Any stored value other than "EAST", including the "SOUTH" default used when nothing is
        // saved, leaves the south button as confirm.
        input.setEastButtonConfirms(
            getSharedPreferences("winns-product-preferences", MODE_PRIVATE)
                .getString("confirm_button", "SOUTH") == "EAST"
        )
        AppUtils.hideSystemUI(this)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        super.dispatchKeyEvent(input.remapForCompose(event) ?: event)

    override fun dispatchGenericMotionEvent(event: MotionEvent): Boolean {
        // Non-controller motion keeps the base handling. Controller motion is always consumed
        // here.
        if (!input.isControllerMotion(event)) return super.dispatchGenericMotionEvent(event)
        navigation.handleMotion(event)
        return true
    }

    override fun onBackPressed() { finish() }
    override fun onPause() {
        navigation.reset()
        super.onPause()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Navigation state is reset whenever the window loses focus, as it is on pause.
        if (hasFocus) AppUtils.hideSystemUI(this) else navigation.reset()
    }
}
