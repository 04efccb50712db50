package dev.obnofen.core.designsystem

import android.view.KeyEvent

// Maps a gamepad face button to a dialog action; eastButtonConfirms swaps the A/B roles.
fun handheldDialogControllerAction(
    keyCode: Int,
    eastButtonConfirms: Boolean,
): HandheldDialogControllerAction? {
    // Any key other than A or B yields null, meaning no dialog action for that key.
    return when (keyCode) {
        // Always maps to the opposite action of button B.
        KeyEvent.KEYCODE_BUTTON_A -> {
            if (eastButtonConfirms) HandheldDialogControllerAction.BACK else HandheldDialogControllerAction.CONFIRM
        }

        KeyEvent.KEYCODE_BUTTON_B -> {
            if (eastButtonConfirms) HandheldDialogControllerAction.CONFIRM else HandheldDialogControllerAction.BACK
        }

        else -> null
    }
}
