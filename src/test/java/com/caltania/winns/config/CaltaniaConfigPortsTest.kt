/*
 * Checks the container and shortcut config ports end to end against real containers built by the
 * runtime test helpers. Each test reads a snapshot and picks a SCREEN_SIZE option that differs
 * from the current value. It writes that option through update and then checks where the value is
 * stored: the container record for the container port, and the shortcut's desktop file extra data
 * for the shortcut port. installRuntime runs before each test, ahead of any container creation.
 */
package com.caltania.winns.config

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.caltania.container.ContainerManager
import com.caltania.winns.runtime.installRuntime
import com.caltania.winns.runtime.newContainer
import com.caltania.winns.runtime.newShortcut
import com.caltania.winns.runtime.shortcutTargetId
import dev.obnofen.core.domain.RuntimeConfigField
import dev.obnofen.core.domain.RuntimeConfigMutation
import dev.obnofen.core.domain.RuntimeConfigReadResult
import dev.obnofen.core.domain.RuntimeConfigWriteResult
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CaltaniaConfigPortsTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun install() = installRuntime(context)

    @Test
    fun containerSettingIsReadWithOptionsWrittenAndReadBack() = runBlocking {
        val container = newContainer(context, "winNS-1")
        val port = CaltaniaContainerConfigPort(context)
        val entry = (port.read(container.id) as RuntimeConfigReadResult.Ready).snapshot.entry(RuntimeConfigField.SCREEN_SIZE)!!
        assertTrue(entry.label.isNotBlank())
        // Taking the first option whose value differs from the current one makes the write a real
        // change, so the assertions below cannot pass on an unchanged value; first throws if the
        // field offers only one option.
        val other = entry.options.first { it.value != entry.value }.value

        val result = port.update(container.id, RuntimeConfigMutation.SetValue(RuntimeConfigField.SCREEN_SIZE, other))

        assertEquals(other, (result as RuntimeConfigWriteResult.Updated).snapshot.entry(RuntimeConfigField.SCREEN_SIZE)?.value)
        assertEquals(other, ContainerManager(context).getContainerById(container.id)?.screenSize)
        // The same port is expected to refuse a RUNTIME_FAMILY change to FEX_ARM64EC and report it
        // as Rejected rather than apply it.
        assertTrue(
            port.update(container.id, RuntimeConfigMutation.SetValue(RuntimeConfigField.RUNTIME_FAMILY, "FEX_ARM64EC"))
                is RuntimeConfigWriteResult.Rejected,
        )
    }

    @Test
    fun shortcutSettingIsWrittenIntoItsExtraDataAndPinsTheLocalConfiguration() = runBlocking {
        val container = newContainer(context, "winNS-1")
        val file = newShortcut(container)
        val gameId = GameId("winns.game.local.game")
        // The resolver maps only this one game id to the shortcut's target id and answers null for
        // any other id.
        val port = CaltaniaShortcutConfigPort(context) { if (it == gameId) shortcutTargetId(container) else null }
        val entry = (port.read(gameId) as RuntimeConfigReadResult.Ready).snapshot.entry(RuntimeConfigField.SCREEN_SIZE)!!
        val other = entry.options.first { it.value != entry.value }.value

        val result = port.update(gameId, RuntimeConfigMutation.SetValue(RuntimeConfigField.SCREEN_SIZE, other))

        assertTrue(result is RuntimeConfigWriteResult.Updated)
        val extras = CaltaniaConfigDocumentEditor.readDesktopExtraData(file.readText())
        assertEquals(other, extras["screenSize"])
        // Besides the value itself, the same write is expected to set winnsLocalRuntimeOverride to
        // "1" in the shortcut's extra data, which pins the shortcut's local configuration.
        assertEquals("1", extras["winnsLocalRuntimeOverride"])
    }
}
