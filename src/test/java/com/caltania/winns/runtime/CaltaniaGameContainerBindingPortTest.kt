/*
 * Tests the binding port that lets a game run in a container other than the one holding its
 * shortcut, and the migrator that records a shortcut's stable identity. The binding test reads the
 * container options and binds the game to a second container, which creates a shortcut there. It
 * then checks that launch resolution follows the explicit binding, unbinds, and expects the
 * fallback target again. The migration test checks the ids written into the shortcut's extra data.
 */
package com.caltania.winns.runtime

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class CaltaniaGameContainerBindingPortTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun gameIsBoundToAnotherContainerResolvedThereForLaunchAndUnbound() {
        installRuntime(context)
        val current = newContainer(context, "winNS-1")
        val other = newContainer(context, "winNS-2")
        val fallbackTargetId = shortcutTargetId(current)
        // The game id is derived from the fallback shortcut target id, and the same value is
        // stored in the shortcut extras as winnsRuntimeGameId.
        val gameId = runtimeTargetGameId(fallbackTargetId)
        newShortcut(current, extras = mapOf("winnsRuntimeGameId" to gameId.value, "winnsCanonicalGameId" to "winns.game.steam.220"))
        // The game folder is reachable from the other container's drive C as well.
        File(other.rootDir, ".wine/drive_c/Games").mkdirs()
        File(other.rootDir, ".wine/drive_c/Games/game.exe").writeText("MZ")
        val port = CaltaniaGameContainerBindingPort(context)

        val options = (port.read(gameId, fallbackTargetId) as GameContainerBindingReadResult.Ready).snapshot.options
        // Options come in container order; the current container is already selected, while the
        // other, which has no shortcut yet, is enabled and offered as one that creates it.
        assertEquals(listOf(current.id, other.id), options.map { it.containerId })
        assertTrue(options[0].selected && options[0].enabled)
        assertTrue(options[1].createsShortcut && options[1].enabled)

        val bound = port.bind(gameId, fallbackTargetId, other.id) as GameContainerBindingWriteResult.Bound
        assertTrue(bound.shortcutCreated)
        // After binding, launch resolves explicitly to the new shortcut in the other container
        // instead of the fallback target.
        assertEquals(
            GameContainerLaunchBinding.Explicit(shortcutTargetId(other)),
            port.resolveForLaunch(gameId, fallbackTargetId),
        )

        port.unbind(gameId)
        // Once unbound, resolution goes back to Automatic with the fallback target.
        assertEquals(GameContainerLaunchBinding.Automatic(fallbackTargetId), port.resolveForLaunch(gameId, fallbackTargetId))
    }

    @Test
    fun shortcutIdentityMigrationStoresTheStableIdsOfASteamShortcut() {
        installRuntime(context)
        val container = newContainer(context, "winNS-1")
        val file = newShortcut(container, extras = mapOf("winnsCanonicalGameId" to "winns.game.steam.220"))
        val target = CaltaniaRuntimeEngine(context).snapshot().targets.single()

        // The only target in the snapshot is the one shortcut just created; it is migrated with an
        // empty list as the second argument.
        val resolution = CaltaniaShortcutGameIdentityMigrator(context).migrate(target, emptyList())

        val bound = resolution as RuntimeLibraryGameIdentityResolution.Bound
        assertEquals(target.toGameId(), bound.runtimeGameId)
        // The external id 220 and provider STEAM follow from the canonical id winns.game.steam.220
        // set on the shortcut.
        assertEquals("220", bound.identity.externalId)
        val extras = com.caltania.winns.config.CaltaniaConfigDocumentEditor.readDesktopExtraData(file.readText())
        assertEquals(target.toGameId().value, extras["winnsRuntimeGameId"])
        assertEquals("STEAM", extras["winnsGameIdentityProvider"])
        assertEquals("220", extras["winnsGameIdentityExternalId"])
    }
}
