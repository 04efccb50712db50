package com.caltania.winns.library

import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.runtime.GameContainerBindingWriteResult
import com.caltania.winns.runtime.RuntimeLaunchResult
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.model.GameId
import dev.obnofen.feature.gamedetail.GameDeleteMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class CaltaniaGameLibraryPort(
    private val containerBindings: CaltaniaGameContainerBindingPort,
) : GameLibraryPort {
    /**
     * Serializes binding and deletion so one mutation finishes, including its IO work, before the
     * next starts; launch does not take it.
     */
    private val mutationMutex = Mutex()

    suspend fun bindContainer(gameId: GameId, containerId: Int): GameContainerBindingWriteResult { return mutationMutex.withLock { withContext(Dispatchers.IO) {
        val targetId = targetId(gameId) ?: return@withContext GameContainerBindingWriteResult.Rejected("所选游戏未找到，请检查快捷方式")
        // A snapshot is published only after a successful bind; a rejected bind changes nothing to
        // publish.
        containerBindings.bind(gameId, targetId, containerId).also { result ->
            when (result) {
                is GameContainerBindingWriteResult.Bound -> publishRuntimeSnapshot()
                is GameContainerBindingWriteResult.Rejected -> Unit
            }
        }
    } } }

    /**
     * Shares the bind lock, so a delete never interleaves with a container binding for any game.
     */
    suspend fun deleteGame(gameId: GameId, mode: GameDeleteMode, backupServices: WinNsBackupServices): Result<Unit> { return mutationMutex.withLock { withContext(Dispatchers.IO) {
        deleteGameOnIo(gameId, mode, backupServices)
    } } }

    suspend fun launch(gameId: GameId): RuntimeLaunchResult {
        val targetId = targetId(gameId)
            ?: return RuntimeLaunchResult.Rejected("所选游戏未找到，请检查快捷方式")
        return launchTarget(targetId)
    }
}
