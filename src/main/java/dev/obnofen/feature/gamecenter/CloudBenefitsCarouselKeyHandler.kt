/*
 * Handles key events for the benefits carousel. Left and right page through slides via
 * moveManually, which shares the scope and userInteracted flag. Up moves focus to the carousel's
 * own requester and down to the call-to-action. Confirm is passed through, and back calls onBack.
 * Up, down, confirm and back mark userInteracted. On the first page, left calls onReturnToRail
 * when one is supplied.
 */
package dev.obnofen.feature.gamecenter

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the function type itself, so an instance can be given wherever a (KeyEvent) ->
 * Boolean handler is expected.
 */
internal class CloudBenefitsCarouselKeyHandler(
    private val pagerState: PagerState,
    private val onReturnToRail: (() -> Unit)?,
    private val ctaFocusRequester: FocusRequester,
    private val focusRequester: FocusRequester,
    private val onBack: () -> Unit,
    private val scope: CoroutineScope,
    private val userInteracted: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        val nativeEvent = keyEvent.nativeKeyEvent
        val code = nativeEvent.keyCode
        // Raw key codes are checked as well, for controllers whose keys are not mapped by Compose.
        val left = keyEvent.key == Key.DirectionLeft || code == NativeKeyEvent.KEYCODE_DPAD_LEFT
        val right = keyEvent.key == Key.DirectionRight || code == NativeKeyEvent.KEYCODE_DPAD_RIGHT
        val up = keyEvent.key == Key.DirectionUp || code == NativeKeyEvent.KEYCODE_DPAD_UP
        val down = keyEvent.key == Key.DirectionDown || code == NativeKeyEvent.KEYCODE_DPAD_DOWN
        // Spacebar is matched only through its Compose key, with no raw key-code check.
        val confirm = keyEvent.key == Key.ButtonA ||
            keyEvent.key == Key.Enter ||
            keyEvent.key == Key.DirectionCenter ||
            keyEvent.key == Key.Spacebar ||
            code == NativeKeyEvent.KEYCODE_BUTTON_A ||
            code == NativeKeyEvent.KEYCODE_ENTER ||
            code == NativeKeyEvent.KEYCODE_DPAD_CENTER
        val back = keyEvent.key == Key.ButtonB ||
            keyEvent.key == Key.Back ||
            keyEvent.key == Key.Escape ||
            code == NativeKeyEvent.KEYCODE_BUTTON_B ||
            code == NativeKeyEvent.KEYCODE_BACK
        return when {
            left -> {
                // Paging happens on KeyDown only, but KeyDown and KeyUp are both consumed, so
                // neither reaches other handlers.
                if (keyEvent.type == KeyEventType.KeyDown) {
                    // On the first slide, left hands focus back to the rail instead of paging.
                    if (pagerState.currentPage == 0 && onReturnToRail != null) {
                        onReturnToRail()
                    } else {
                        moveManually(pagerState, scope, userInteracted, delta = -1)
                    }
                }
                true
            }
            right -> {
                if (keyEvent.type == KeyEventType.KeyDown) {
                    moveManually(pagerState, scope, userInteracted, delta = 1)
                }
                true
            }
            up -> {
                // The flag is set on both KeyDown and KeyUp, while focus moves on KeyDown only.
                userInteracted.value = true
                if (keyEvent.type == KeyEventType.KeyDown) focusRequester.requestFocus()
                true
            }
            down -> {
                userInteracted.value = true
                if (keyEvent.type == KeyEventType.KeyDown) ctaFocusRequester.requestFocus()
                true
            }
            confirm -> {
                userInteracted.value = true
                // Returning false leaves the event unconsumed, so it still propagates to other
                // handlers.
                false
            }
            back -> {
                userInteracted.value = true
                // Back acts on KeyUp, and the KeyDown is also consumed so that press does not
                // reach other handlers.
                if (keyEvent.type == KeyEventType.KeyUp) onBack()
                true
            }
            else -> false
        }
    }
}
