/*
 * Bundles a resolved container shortcut with its executable, game root and drive paths, and checks
 * whether a GameId names this target.
 */
package com.caltania.winns.backup.archive

import com.caltania.container.Container
import com.caltania.container.Shortcut
import com.caltania.winns.runtime.isRuntimeTargetGameId
import com.caltania.winns.runtime.runtimeTargetGameId
import dev.obnofen.core.model.GameId
import java.nio.file.Path

internal class CaltaniaArchiveTarget(
    val identity: CaltaniaShortcutTargetId,
    val container: Container,
    val shortcut: Shortcut,
    internal val executable: Path,
    internal val gameRoot: Path,
    internal val driveRoot: Path,
    internal val driveLetter: Char,
    internal val driveC: Boolean,
) {
    /**
     * Only the container id is printed, so shortcut and path details stay out of logs.
     */
    override fun toString(): String = "CaltaniaArchiveTarget(containerId=${identity.containerId}, shortcut=[REDACTED], paths=[REDACTED])"

    internal fun matchesStableGameId(gameId: GameId): Boolean {
        val persisted = shortcut.getExtra("winnsRuntimeGameId")!!
        // A persisted runtime-target id wins; otherwise the id is derived from this target's
        // identity string.
        return if (isRuntimeTargetGameId(persisted)) {
            persisted == gameId.value
        } else {
            runtimeTargetGameId(identity.toString()) == gameId
        }
    }
}
