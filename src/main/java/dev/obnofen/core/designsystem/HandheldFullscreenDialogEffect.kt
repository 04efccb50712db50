/*
 * Hides the status and navigation bars of the dialog window that hosts the current composition and
 * lets it draw into the display cutout. The settings are applied right away, once more from the
 * view's message queue, and again each time the window regains focus. On disposal the focus
 * listener is removed.
 */
package dev.obnofen.core.designsystem

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.window.DialogWindowProvider

/**
 * Keeps the enclosing dialog window immersive, reapplying it whenever the window regains focus.
 *
 * The dialog window is found by walking up the view's parents to the nearest
 * [DialogWindowProvider].
 */
@Composable
fun HandheldFullscreenDialogEffect() {
    val view = LocalView.current

    DisposableEffect(view) {
        // The search starts at the composition view's parent and walks upward; outside a dialog it
        // yields null.
        val dialogWindow = generateSequence(view.parent) { parent ->
            parent.parent
        }.filterIsInstance<DialogWindowProvider>().map { provider ->
            provider.window
        }.firstOrNull()

        // With no dialog window there is nothing to undo, so disposal does nothing.
        if (dialogWindow == null) {
            onDispose { }
        } else {
            fun applyImmersive() {
                val decorView = dialogWindow.decorView
                // From API 30 the insets controller hides both bar types, and a swipe shows them
                // only briefly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    dialogWindow.setDecorFitsSystemWindows(false)
                    decorView.windowInsetsController?.apply {
                        hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                        systemBarsBehavior =
                            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                } else {
                    // Older releases use the deprecated visibility flags, and immersive sticky
                    // gives a similar swipe behaviour.
                    @Suppress("DEPRECATION")
                    decorView.systemUiVisibility =
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_FULLSCREEN or
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Reassigning the attributes is what makes the window apply the changed cutout
                    // mode.
                    dialogWindow.attributes = dialogWindow.attributes.apply {
                        layoutInDisplayCutoutMode =
                            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    }
                }
            }

            applyImmersive()
            val decorView = dialogWindow.decorView
            // The bars can reappear while the window lacks focus, so they are hidden again
            // whenever focus returns.
            val focusListener = ViewTreeObserver.OnWindowFocusChangeListener { hasFocus ->
                if (hasFocus) applyImmersive()
            }
            decorView.viewTreeObserver.addOnWindowFocusChangeListener(focusListener)
            decorView.post { applyImmersive() }

            // Only the listener is removed; the window keeps its immersive settings.
            onDispose {
                decorView.viewTreeObserver.removeOnWindowFocusChangeListener(focusListener)
            }
        }
    }
}
