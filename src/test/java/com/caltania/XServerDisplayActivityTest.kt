/*
 * Drives XServerDisplayActivity under Robolectric to check the runtime session lease. One display
 * holds the lease, a second launch is refused as busy, and closing the first records a session
 * result and releases the lease. launchIntent has to be called before each build, because it
 * reserves the launch in the shared GameArchiveSourceRunGate. The assertions depend on that gate's
 * shared state across both activities.
 */
package com.caltania

import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.container.createContainer
import com.caltania.winns.runtime.GameArchiveSourceRunGate
import com.caltania.winns.runtime.runtimeTargetGameId
import com.caltania.winns.runtime.session.RuntimeSessionLeaseManager
import com.caltania.winns.runtime.session.RuntimeSessionResult
import com.caltania.winns.runtime.session.RuntimeSessionResultStore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class XServerDisplayActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** The extras and the launch reservation CaltaniaRuntimeEngine.launch sets up. */
    private fun launchIntent(containerId: Int, sessionId: String, targetId: String): Intent {
        // Asserted so that a reservation refused by the shared gate fails the test here, rather
        // than later in the activity checks.
        assertTrue(GameArchiveSourceRunGate.shared.tryReserveLaunch(sessionId, targetId))
        return Intent(context, XServerDisplayActivity::class.java)
            .putExtra("container_id", containerId)
            .putExtra("winns_runtime_session_id", sessionId)
            .putExtra("winns_runtime_target_id", targetId)
            .putExtra("winns_runtime_target_title", "winNS-1")
            .putExtra("winns_runtime_started_at_epoch_millis", System.currentTimeMillis())
            .putExtra("winns_runtime_family", "BOX64_WINE")
    }

    @Test
    fun closingTheDisplayPublishesTheSessionResultAndFreesTheLease() {
        val container = createContainer(context, JSONObject().put("name", "winNS-1"))
        val targetId = "desktop:${container.id}"
        val gameId = runtimeTargetGameId(targetId)
        val display = Robolectric.buildActivity(XServerDisplayActivity::class.java, launchIntent(container.id, "session-1", targetId)).setup()

        assertTrue(RuntimeSessionLeaseManager.isSessionActive())
        // While the session runs, the gate refuses an upload for this game, so null is expected.
        assertNull(GameArchiveSourceRunGate.shared.tryAcquireUpload(gameId))

        // A second launch while the first holds the lease is refused and reported as busy.
        val second = Robolectric.buildActivity(XServerDisplayActivity::class.java, launchIntent(container.id, "session-2", "desktop:9")).setup()
        // The refused launch finishes its activity at once and stores a busy result, while the
        // first lease stays active.
        assertTrue(second.get().isFinishing)
        assertEquals(RuntimeSessionResult.Reason.RUNTIME_SESSION_BUSY, RuntimeSessionResultStore.peekLatest(context).reason)
        second.destroy()
        assertTrue(RuntimeSessionLeaseManager.isSessionActive())

        display.get().finish()
        // Finishing and destroying the first display is expected to record FAILED_TO_START with
        // ROOT_EXIT_WITHOUT_HANDOFF for session-1.
        display.pause().stop().destroy()

        assertFalse(RuntimeSessionLeaseManager.isSessionActive())
        val result = RuntimeSessionResultStore.peekLatest(context)
        assertEquals("session-1", result.sessionId)
        assertEquals(targetId, result.targetId)
        assertEquals(RuntimeSessionResult.Outcome.FAILED_TO_START, result.outcome)
        assertEquals(RuntimeSessionResult.Reason.ROOT_EXIT_WITHOUT_HANDOFF, result.reason)
        // Once the lease is gone the upload is granted again, and the handle is closed so it no
        // longer holds the gate.
        assertNotNull(GameArchiveSourceRunGate.shared.tryAcquireUpload(gameId)?.also { it.close() })
    }
}
