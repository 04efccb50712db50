/*
 * Replaces the display activity's drawer content with a Compose utility menu and keeps the legacy
 * NavigationView as a hidden fallback. install builds a start-edge panel, moves the legacy view
 * into it and layers a ComposeView on top. The menu's actions mirror the visible legacy menu items
 * plus a screenshot action, and selections go back through the activity's
 * onNavigationItemSelected. A drawer listener ties the pieces together: it releases guest input on
 * the first slide, tracks the opened state the menu reads, restores the Compose view on close and
 * runs a deferred screenshot.
 */
package com.caltania.winns.ui

import android.view.SurfaceView
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.drawerlayout.widget.DrawerLayout
import com.aijiku.winns.R
import com.google.android.material.navigation.NavigationView
import com.caltania.XServerDisplayActivity
import com.caltania.winns.captures.RuntimeScreenshotCapture
import com.caltania.winns.settings.SharedPreferencesUserPreferencesRepository
import dev.obnofen.core.designsystem.HandheldUtilityAction
import dev.obnofen.core.designsystem.HandheldUtilityMenu
import dev.obnofen.core.designsystem.ObnoFenTheme
import dev.obnofen.core.domain.ProductPreferences
import kotlin.math.min

object WinNsRuntimeMenuBridge {
    @JvmStatic
    fun install(
        activity: XServerDisplayActivity,
        drawer: DrawerLayout,
        legacy: NavigationView,
    ) {
        val screenshots = RuntimeScreenshotCapture(activity, { activity.getXServerView() as? SurfaceView })
        // Set by the screenshot action and consumed in onDrawerClosed; this captured local is
        // shared by the menu callback and the drawer listener.
        var captureAfterClose = false
        val preferences = SharedPreferencesUserPreferencesRepository(activity)
        val density = activity.resources.displayMetrics.density
        // Panel width is the smaller of 152dp and 43% of the screen width; for example, density 2
        // on a 600px-wide screen gives min(304, 258) = 258px.
        val width = min((152f * density).toInt(), (activity.resources.displayMetrics.widthPixels * .43f).toInt())
        val panel = FrameLayout(activity).apply { setBackgroundColor(Color.TRANSPARENT) }
        // The legacy navigation view moves into the new panel and stays hidden behind the compose menu.
        drawer.removeView(legacy)
        drawer.addView(panel, DrawerLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.START))
        panel.addView(legacy, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Hidden until the Advanced action swaps it in, so at first only the Compose menu is
        // visible in the panel.
        legacy.visibility = View.GONE
        drawer.setScrimColor(0x40000000)
        // Reflects whether the drawer is fully open; only the drawer listener writes it, and the
        // menu reads it through its opened parameter.
        val opened = mutableStateOf(false)
        // The composition is disposed when the view tree's lifecycle is destroyed rather than when
        // the view is detached.
        val compose = ComposeView(activity).apply { setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed) }
        panel.addView(compose, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        compose.setContent {
            val settings by preferences.observeProductPreferences().collectAsState(initial = ProductPreferences())
            ObnoFenTheme(settings.appearance, settings.reduceMotion, settings.confirmButton) {
                // Visible legacy menu items plus an extra screenshot action with id -7001.
                val actions = (0 until legacy.menu.size()).map { legacy.menu.getItem(it) }
                    .filter { it.isVisible }
                    .map { HandheldUtilityAction(it.itemId, it.title.toString(), it.isEnabled) }
                    .plus(HandheldUtilityAction(-7001, activity.getString(R.string.winns_capture_action), true))
                // onAdvanced swaps the panel to the legacy view, and onDrawerClosed swaps it back,
                // so every new open starts on the Compose menu. Ids other than the screenshot id
                // are looked up in the legacy menu, and an unknown id is ignored.
                HandheldUtilityMenu(
                    title = "游戏菜单",
                    actions = actions,
                    visible = opened.value,
                    onAction = {
                        if (it == -7001) { captureAfterClose = true; drawer.closeDrawers() }
                        else legacy.menu.findItem(it)?.let { item -> activity.onNavigationItemSelected(item) }
                    },
                    onClose = remember(drawer) { { drawer.closeDrawers() } },
                    onLegacy = remember(compose, legacy) { {
                        compose.visibility = View.GONE
                        legacy.visibility = View.VISIBLE
                        legacy.requestFocus()
                    } },
                )
            }
        }
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            private var claimed = false
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // claimed limits the input release to once per opening; it resets in
                // onDrawerClosed so the next open releases input again.
                if (slideOffset > 0f && !claimed) { claimed = true; activity.releaseGuestInputForMenu() }
            }
            override fun onDrawerOpened(drawerView: View) { opened.value = true }
            override fun onDrawerClosed(drawerView: View) {
                opened.value = false
                claimed = false
                legacy.visibility = View.GONE
                compose.visibility = View.VISIBLE
                // The screenshot is taken only after the drawer is gone so it does not show the menu.
                if (captureAfterClose) { captureAfterClose = false; screenshots.capture() }
            }
        })
    }
}
