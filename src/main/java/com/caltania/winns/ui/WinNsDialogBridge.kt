/*
 * Shows confirmation and text-prompt dialogs from Java-callable static entry points by attaching a
 * temporary ComposeView to the host activity's content root. Both public methods hand their dialog
 * content to mount, which finds the live activity, adds the view, themes it from observed product
 * preferences and passes the content a close function. Close removes and disposes the view at most
 * once, and confirm or OK callbacks run only after closing. Every method returns false without
 * showing anything when no usable activity or content root exists.
 */
package com.caltania.winns.ui

import android.content.Context
import android.content.ContextWrapper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.unit.dp
import com.aijiku.winns.R
import com.caltania.core.Callback
import com.caltania.winns.settings.SharedPreferencesUserPreferencesRepository
import dev.obnofen.core.designsystem.HandheldButton
import dev.obnofen.core.designsystem.HandheldConfirmationDialog
import dev.obnofen.core.designsystem.HandheldDialogFrame
import dev.obnofen.core.designsystem.HandheldDialogTextField
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.ProductPreferences

object WinNsDialogBridge {
    @JvmStatic
    fun confirm(context: Context, @StringRes message: Int, callback: Runnable?): Boolean =
        confirm(context, context.getString(message), callback)

    @JvmStatic
    fun confirm(context: Context, message: CharSequence, callback: Runnable?): Boolean = mount(context) { close ->
        val onConfirm: () -> Unit = remember(close, callback) {
            {
                // Closing first means the dialog view is already gone when the callback runs, even
                // if the callback opens another dialog.
                close()
                callback?.run()
            }
        }
        // Dismissing only closes, so cancelling never invokes the callback.
        HandheldConfirmationDialog(
            title = context.getString(R.string.app_name),
            message = message.toString(),
            confirmText = context.getString(R.string.ok),
            onConfirm = onConfirm,
            onDismiss = close,
            dismissLabel = context.getString(R.string.cancel),
        )
    }

    @JvmStatic
    fun prompt(context: Context, @StringRes title: Int, initial: String?, callback: Callback<String>): Boolean =
        mount(context) { close ->
            var value by remember { mutableStateOf(initial.orEmpty()) }
            HandheldDialogFrame(
                title = context.getString(title),
                onDismissRequest = close,
                actions = {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        HandheldButton(
                            text = context.getString(R.string.cancel),
                            onClick = close,
                            modifier = Modifier.weight(1f),
                            primary = false,
                        )
                        val onOk = remember(close, callback) {
                            {
                                // Trimming means input such as "  abc " is delivered as "abc".
                                val result = value.trim()
                                close()
                                // Whitespace-only text closes the dialog without calling the
                                // callback.
                                if (result.isNotEmpty()) callback.call(result)
                            }
                        }
                        HandheldButton(
                            text = context.getString(R.string.ok),
                            onClick = onOk,
                            modifier = Modifier.weight(1f),
                            enabled = value.isNotBlank(),
                        )
                    }
                },
            ) {
                val onValueChange = remember { { next: String -> value = next } }
                HandheldDialogTextField(value = value, onValueChange = onValueChange, label = "")
            }
        }

    /**
     * Returns true once the view is attached; the caller learns nothing further about how the
     * dialog ends.
     */
    private fun mount(context: Context, content: @Composable (close: () -> Unit) -> Unit): Boolean {
        val owner = activity(context) ?: return false
        // A finishing or destroyed activity is rejected so no view is added to a window that is
        // being torn down.
        if (owner.isFinishing || owner.isDestroyed) return false
        val parent = owner.findViewById<ViewGroup>(android.R.id.content) ?: return false
        val preferences = SharedPreferencesUserPreferencesRepository(owner)
        val view = ComposeView(owner)
        // The flag makes close idempotent, since a button and dismissal can both call it for the
        // same dialog.
        var closed = false
        val close: () -> Unit = {
            if (!closed) {
                closed = true
                parent.removeView(view)
                view.disposeComposition()
            }
        }
        // The 0 by 0 layout params give the host view no size within the content layout.
        parent.addView(
            view,
            ViewGroup.LayoutParams(
                0,
                0,
            ),
        )
        // If close is never called, the composition is still disposed when the activity's
        // view-tree lifecycle is destroyed.
        view.setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        view.setContent {
            // Until the repository emits, the theme uses default ProductPreferences values.
            val settings by preferences.observeProductPreferences().collectAsState(initial = ProductPreferences())
            ObnoFenTheme(
                appearance = settings.appearance,
                reduceMotion = settings.reduceMotion,
                confirmButton = settings.confirmButton,
            ) {
                content(close)
            }
        }
        return true
    }

    // Walks the ContextWrapper chain until a ComponentActivity is found.
    private fun activity(context: Context): ComponentActivity? {
        var current = context
        while (current !is ComponentActivity) {
            val wrapper = current as? ContextWrapper ?: return null
            val base = wrapper.baseContext
            // A wrapper whose base is itself would loop forever, so that case ends the search with
            // null.
            if (base === current) return null
            current = base
        }
        return current
    }
}
