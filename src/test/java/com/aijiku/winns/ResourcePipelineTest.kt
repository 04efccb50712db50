/*
 * Robolectric test that checks a designsystem string id stays at one fixed value and that Compose
 * renders that resource's text in a plain ComponentActivity. The activity controller is kept in a
 * field, so teardown can clear the Compose content and then take the activity through pause, stop
 * and destroy.
 */
package com.aijiku.winns

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.winns.backup.save.clearContent
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

/** The resource pipeline: aapt's R keeps the first commit's pinned ids, and Compose reads the value through it. */
@RunWith(AndroidJUnit4::class)
class ResourcePipelineTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Null until the test builds an activity, so teardown does nothing if the test failed before
     * starting one.
     */
    private var controller: ActivityController<ComponentActivity>? = null

    @After
    fun closeActivity() {
        controller?.let {
            compose.clearContent(it.get())
            it.pause().stop().destroy()
        }
    }

    @Test
    fun pinnedStringIsShownByCompose() {
        // Checked before any UI is built, so a shifted id fails on this assertion alone.
        assertEquals(2131821043, dev.obnofen.core.designsystem.R.string.handheld_cancel)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().also { controller = it }.get()
        activity.setContent { Text(stringResource(dev.obnofen.core.designsystem.R.string.handheld_cancel)) }
        compose.onNodeWithText("取消").assertIsDisplayed()
    }
}
