/*
 * Launches a game by id: it refreshes the library, resolves the game's launch target, dispatches
 * that target and shows a toast with the outcome.
 */
package com.caltania.winns

import android.widget.Toast
import com.caltania.winns.runtime.RuntimeLaunchResult
import dev.obnofen.core.model.GameId

internal suspend fun WinNsActivity.launchGameById(gameId: GameId) {
    // Refreshing first means the target lookup reads the current library.
    gameLibrary.refresh()
    val targetId = gameLibrary.targetId(gameId)
    // With no target, the toast asks the user to refresh on the home screen, and nothing is
    // launched.
    if (targetId == null) {
        Toast.makeText(
            this,
            "未找到游戏启动入口，请在主页刷新查看",
            Toast.LENGTH_SHORT,
        ).show()
        return
    }
    // A Rejected result shows its reason in a long toast.
    when (val result = gameLibrary.launchTarget(targetId)) {
        is RuntimeLaunchResult.Dispatched ->
            Toast.makeText(this, "正在启动游戏...", Toast.LENGTH_SHORT).show()
        is RuntimeLaunchResult.Rejected ->
            Toast.makeText(this, "启动失败: ${result.reason}", Toast.LENGTH_LONG).show()
    }
}
