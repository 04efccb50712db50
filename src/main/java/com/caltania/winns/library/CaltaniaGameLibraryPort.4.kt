package com.caltania.winns.library

import android.content.Context
import android.content.SharedPreferences
import com.caltania.container.ContainerManager
import com.caltania.winns.runtime.GameContainerBindingReadResult
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.model.GameId
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CaltaniaGameLibraryPort(context: Context) : GameLibraryPort {
    private val appContext = context.applicationContext
    private val preferences: SharedPreferences =
        appContext.getSharedPreferences("caltania_managed_state", Context.MODE_PRIVATE)
    private val containerBindings = CaltaniaGameContainerBindingPort(appContext)

    @Volatile private var targetIdsByGameId: Map<GameId, String> = emptyMap()
    @Volatile private var gameIdsByTargetId: Map<String, GameId> = emptyMap()

    fun targetId(gameId: GameId): String? =
        targetIdsByGameId[gameId] ?: run {
            // Container game ids map straight to "container:<suffix>" without consulting the maps.
            if (gameId.value.startsWith("winns.container.")) return "container:" + gameId.value.removePrefix("winns.container.")
            gameIdsByTargetId.entries.firstOrNull { it.value.value == gameId.value }?.key
                ?: run {
                    // Match the shortcut file name, stripped to letters and digits, against the game id's slug.
                    val rawGameId = gameId.value.removePrefix("winns.game.local.").removePrefix("winns.game.steam.")
                    // Last resort: "shortcut:2:My Game.desktop" strips to "MyGame", which matches
                    // winns.game.local.mygame regardless of case.
                    gameIdsByTargetId.keys.firstOrNull { targetId ->
                        targetId.substringAfterLast(':').removeSuffix(".desktop")
                            .replace("[^a-zA-Z0-9]".toRegex(), "")
                            .equals(rawGameId, ignoreCase = true)
                    }
                }
        }

    private fun recordLastPlayed(vararg targetIds: String) {
        val timestamp = System.currentTimeMillis()
        val next = loadLastPlayedTimestamps().toMutableMap()
        // Blank ids are skipped, and every listed id gets the same timestamp.
        targetIds.filter { it.isNotBlank() }.forEach { next[it] = timestamp }
        // The whole map is rewritten as one JSON string each time.
        preferences.edit().putString(
            "last_played_timestamps_json",
            JSONObject().apply { next.forEach { (key, value) -> put(key, value) } }.toString(),
        ).apply()
    }

    fun gameIdForTarget(targetId: String): GameId? = gameIdsByTargetId[targetId]
        ?: if (targetId.startsWith("container:")) {
            // A non-numeric suffix falls back to container 1, so "container:abc" yields
            // winns.container.1.
            GameId("winns.container." + (targetId.removePrefix("container:").toIntOrNull() ?: 1))
        } else if (targetId.startsWith("shortcut:")) {
            targetIdsByGameId.entries.firstOrNull { it.value == targetId }?.key
                ?: targetId.substringAfterLast(':').removeSuffix(".desktop")
                    .lowercase(Locale.ROOT)
                    .replace("[^a-z0-9]".toRegex(), "")
                    .takeIf { it.isNotBlank() }
                    ?.let { GameId("winns.game.local.$it") }
        } else null

    /**
     * Resolution and the binding read run on the IO dispatcher; an unresolvable game returns
     * Unavailable instead of throwing.
     */
    suspend fun readContainerBinding(gameId: GameId): GameContainerBindingReadResult = withContext(Dispatchers.IO) {
        val targetId = targetId(gameId) ?: return@withContext GameContainerBindingReadResult.Unavailable(
            "所选游戏未找到，请检查快捷方式",
        )
        containerBindings.read(gameId, targetId)
    }

    fun containerId(gameId: GameId): Int? =
        if (gameId.value.startsWith("winns.container.")) gameId.value.removePrefix("winns.container.").toIntOrNull()
        else targetId(gameId)?.substringAfter(':', "")?.substringBefore(':')?.toIntOrNull()

    private fun removeShortcutsForGame(gameId: GameId) {
        val manager = ContainerManager(appContext)
        // Directories are excluded so only shortcut files are matched.
        val shortcuts = manager.loadShortcuts(null).filterNot { it.file.isDirectory }
        val stableTargetId = targetId(gameId)
        val executableTargetIds = auxiliaryTargets(gameId).map { it.id }
        val targetIds = (listOfNotNull(stableTargetId) + executableTargetIds).toMutableSet()
        // Throws before anything is removed when no shortcut matches exactly.
        check(
            shortcuts.any { shortcut ->
                targetIds.contains("shortcut:${shortcut.container.id}:${shortcut.file.name}")
            },
        ) { "未找到此游戏的精确快捷方式，请刷新游戏列表后重试" }
        shortcuts.forEach { shortcut ->
            val targetId = "shortcut:${shortcut.container.id}:${shortcut.file.name}"
            if (targetId in targetIds) {
                shortcut.remove()
                // Stops at the first shortcut whose file survives removal; shortcuts already
                // removed stay removed.
                check(!shortcut.file.exists()) { "未能移除快捷方式：${shortcut.file.name}" }
            }
        }
    }
}
