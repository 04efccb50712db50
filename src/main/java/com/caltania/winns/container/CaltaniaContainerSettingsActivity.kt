/*
 * Shows one container's settings screen: a toolbar on top and a frame that hosts
 * ContainerDetailFragment for the id from the "container_id" extra. The layout is built in code
 * rather than inflated, so the frame gets a generated view id for the fragment transaction. The
 * fragment is added only on a fresh start, and a missing or non-positive id closes the activity.
 * System UI hiding is reapplied on create, on resume and whenever the window regains focus.
 */
package com.caltania.winns.container

import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.aijiku.winns.R
import com.caltania.ContainerDetailFragment
import com.caltania.core.AppUtils

/**
 * Standalone shell that hosts Caltania's ContainerDetailFragment for the
 * container passed as "container_id", below its own toolbar.
 */
class CaltaniaContainerSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate so that it is already in place when the
        // activity's views are created.
        AppUtils.setActivityTheme(this)
        super.onCreate(savedInstanceState)
        AppUtils.hideSystemUI(this)
        // The frame needs a unique id because the fragment transaction below targets it by id.
        val containerViewId = View.generateViewId()
        val toolbar = Toolbar(this)
        val containerView = FrameLayout(this).apply { id = containerViewId }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resolveActionBarHeight()))
            addView(
                containerView,
                LinearLayout.LayoutParams(0, 0).apply {
                    width = ViewGroup.LayoutParams.MATCH_PARENT
                    weight = 1f
                },
            )
        }
        setContentView(content)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        // On recreation the fragment manager restores the existing fragment, so adding it again
        // here would duplicate it.
        if (savedInstanceState == null) {
            // A missing extra reads as 0, which the check below rejects just like a negative id.
            val id = intent.getIntExtra("container_id", 0)
            if (id <= 0) {
                finish()
                return
            }
            supportFragmentManager.beginTransaction()
                .replace(containerViewId, ContainerDetailFragment(id))
                .commit()
        }
    }

    override fun onResume() {
        super.onResume()
        AppUtils.hideSystemUI(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) AppUtils.hideSystemUI(this)
    }

    /**
     * Uses the theme's actionBarSize. If that attribute does not resolve, it falls back to 56 dp,
     * for example 112 px at density 2.0.
     */
    private fun resolveActionBarHeight(): Int {
        val value = TypedValue()
        return if (theme.resolveAttribute(R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        } else {
            (56 * resources.displayMetrics.density).toInt()
        }
    }

    companion object
}
