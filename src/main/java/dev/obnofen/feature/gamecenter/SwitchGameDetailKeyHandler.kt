/*
 * Turns controller and keyboard key events on the game detail screen into screen actions and focus
 * moves. Back keys close the fullscreen video first, then the fullscreen image, and only then send
 * BackClicked. Confirm keys act on the focused target. Direction keys get the next target from
 * moveDetailFocus and pass it to requestDetailFocus. The handler shares state with its caller
 * through the MutableState objects it is given, so its assignments show up in whatever composes
 * from them. Every matched key is consumed whether or not its phase acts, and unmatched keys
 * return false.
 */
package dev.obnofen.feature.gamecenter

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import dev.obnofen.core.designsystem.HandheldFocusCoordinator
import dev.obnofen.input.controller.FocusDirection
import kotlinx.coroutines.CoroutineScope

internal class SwitchGameDetailKeyHandler(
    private val onAction: (GameCenterUiAction) -> Unit,
    private val galleryItems: List<GalleryItem>,
    private val detail: GameCenterDetailUi,
    private val hasVideo: Boolean,
    private val isVideoFullscreenState: MutableState<Boolean>,
    private val fullscreenImageIndexState: MutableState<Int?>,
    private val focusedTargetState: MutableState<DetailFocusTarget>,
    private val coroutineScope: CoroutineScope,
    private val scrollState: ScrollState,
    private val focusCoordinator: HandheldFocusCoordinator,
) : (KeyEvent) -> Boolean {
    /**
     * Assigning these delegated properties writes straight into the caller's MutableState.
     */
    private var isVideoFullscreen by isVideoFullscreenState
    private var fullscreenImageIndex by fullscreenImageIndexState
    /**
     * This is read-only here, because focus changes go through requestDetailFocus with
     * focusedTargetState.
     */
    private val focusedTarget by focusedTargetState

    override fun invoke(event: KeyEvent): Boolean {
        val rawKey = event.nativeKeyEvent.keyCode
        // Raw Android key codes are matched as well as the Compose keys.
        val isBackAction = event.key == Key.ButtonB || event.key == Key.Back || event.key == Key.Escape ||
            rawKey == 97 || rawKey == 4
        if (isBackAction) {
            // Both phases are consumed but only key-up acts, so one press gives exactly one
            // action.
            if (event.type == KeyEventType.KeyUp) {
                // The order sets the precedence: with the video fullscreen, a back press only
                // closes it, and a second press is needed to close an image or leave.
                when {
                    isVideoFullscreen -> isVideoFullscreen = false
                    fullscreenImageIndex != null -> fullscreenImageIndex = null
                    else -> onAction(GameCenterUiAction.BackClicked)
                }
            }
            return true
        }

        val isConfirmAction = event.key == Key.ButtonA || event.key == Key.DirectionCenter ||
            event.key == Key.Enter || rawKey == 96 || rawKey == 23 || rawKey == 66
        if (isConfirmAction) {
            if (event.type == KeyEventType.KeyUp) {
                when (val target = focusedTarget) {
                    DetailFocusTarget.Back -> onAction(GameCenterUiAction.BackClicked)
                    DetailFocusTarget.Video -> isVideoFullscreen = true
                    is DetailFocusTarget.GalleryImage -> {
                        // An out-of-range gallery index is ignored, so no fullscreen index is ever
                        // set past the list.
                        if (target.index in galleryItems.indices) {
                            fullscreenImageIndex = target.index
                        }
                    }
                    DetailFocusTarget.PrimaryAction -> onAction(GameCenterUiAction.PrimaryActionClicked)
                    is DetailFocusTarget.Profile -> {
                        // A profile index outside containerProfiles sends nothing instead of
                        // failing on the list lookup.
                        if (target.index in detail.containerProfiles.indices) {
                            onAction(GameCenterUiAction.ImportProfileClicked(detail.containerProfiles[target.index]))
                        }
                    }
                }
            }
            return true
        }

        val dir = when {
            event.key == Key.DirectionUp || rawKey == 19 -> FocusDirection.UP
            event.key == Key.DirectionDown || rawKey == 20 -> FocusDirection.DOWN
            event.key == Key.DirectionLeft || rawKey == 21 -> FocusDirection.LEFT
            event.key == Key.DirectionRight || rawKey == 22 -> FocusDirection.RIGHT
            else -> null
        }
        if (dir != null) {
            // Focus moves act on key-down, unlike back and confirm, which wait for key-up.
            if (event.type == KeyEventType.KeyDown) {
                // The primary action counts as focusable only when the detail state is
                // IMPORTED_LOCAL, and the gallery grid is passed with three columns.
                val nextTarget = moveDetailFocus(
                    current = focusedTarget,
                    direction = dir,
                    profileCount = detail.containerProfiles.size,
                    hasVideo = hasVideo,
                    galleryCount = galleryItems.size,
                    hasPrimaryAction = detail.state == GameCenterDetailState.IMPORTED_LOCAL,
                    columns = 3,
                )
                requestDetailFocus(coroutineScope, focusedTargetState, scrollState, focusCoordinator, detail, nextTarget)
            }
            return true
        }

        // Unmatched keys return false, so other key handlers can still see them.
        return false
    }
}
