package com.caltania.winns.library

import android.content.Context
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.LibraryGameGroup
import dev.obnofen.core.domain.LibraryGameIdentity
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId
import org.json.JSONArray
import org.json.JSONObject

class CaltaniaGameLibraryPort(
    private val context: Context,
) : GameLibraryPort {
    private val preferences = context.getSharedPreferences("winns_migrated", Context.MODE_PRIVATE)
    private val IGNORED_SHORTCUT_REGEX = Regex(
        pattern = "(benchmark|demo|editor|config|crash|ue4game|dxwrapperconfig|ubiorbitaldetectiontool)",
    )

    private fun setFavorite(id: GameId, favorite: Boolean) {
        // The set returned by getStringSet must not be modified, so it is copied first and
        // putStringSet stores the copy.
        val updated = (preferences.getStringSet(LEGACY_FAVORITE_IDS_KEY, emptySet()) ?: emptySet()).toMutableSet()
        if (favorite) updated.add(id.value) else updated.remove(id.value)
        preferences.edit().putStringSet(LEGACY_FAVORITE_IDS_KEY, updated).apply()
    }

    private fun loadGroups(): List<LibraryGameGroup> {
        return runCatching {
            val array = JSONArray(preferences.getString(LEGACY_GROUPS_KEY, "[]"))
            // Malformed JSON, or any group without an id or name, makes the whole load return an
            // empty list instead of a partial one.
            List(array.length()) { index ->
                val item = array.getJSONObject(index)
                val games = item.optJSONArray("gameIds") ?: JSONArray()
                LibraryGameGroup(
                    id = GameGroupId(item.getString("id")),
                    name = item.getString("name"),
                    gameIds = List(games.length()) { gameIndex ->
                        runCatching { GameId(games.getString(gameIndex)) }.getOrNull()
                    }.filterNotNull().toSet(),
                    sortOrder = item.optInt("sortOrder", index),
                )
            }
        }.getOrElse { emptyList() }
    }

    private fun saveGroups(groups: List<LibraryGameGroup>) {
        val array = JSONArray()
        groups.forEach { group ->
            array.put(
                JSONObject()
                    .put("id", group.id.value)
                    .put("name", group.name)
                    .put("sortOrder", group.sortOrder)
                    .put("gameIds", JSONArray(group.gameIds.map { it.value })),
            )
        }
        // This replaces the whole groups array, and apply writes it asynchronously.
        preferences.edit().putString(LEGACY_GROUPS_KEY, array.toString()).apply()
    }

    private fun loadLastPlayedTimestamps(): Map<String, Long> {
        return runCatching {
            // A missing key yields an empty map, and values that are not numbers become 0.
            val json = preferences.getString(LEGACY_LAST_PLAYED_KEY, null) ?: return emptyMap()
            val obj = JSONObject(json)
            val result = mutableMapOf<String, Long>()
            obj.keys().forEach { key -> result[key] = obj.optLong(key, 0L) }
            result
        }.getOrElse { emptyMap() }
    }

    // Builds the library entry, summarising driver, DX wrapper and Wine versions in one line.
    private fun RuntimeTarget.toLibraryGame(
        id: GameId,
        favorite: Boolean,
        catalogIdentity: LibraryGameIdentity?,
        coverUrl: String? = null,
        lastPlayedAtEpochMillis: Long? = null,
        displayTitle: String? = null,
    ): LibraryGame = LibraryGame(
        id = id,
        title = displayTitle ?: title,
        entryPoint = entryPoint,
        architecture = "x86-64 / WoW64",
        runtimeSummary = "$graphicsDriver ${versions.graphicsDriver} · ${dxWrapper.uppercase()} ${versions.dxWrapper} · Wine ${versions.wine}",
        lastPlayedAtEpochMillis = lastPlayedAtEpochMillis,
        modifiedAtEpochMillis = modifiedAtEpochMillis,
        favorite = favorite,
        kind = if (kind == RuntimeTargetKind.DESKTOP) LibraryGameKind.CONTAINER_DESKTOP else LibraryGameKind.SHORTCUT,
        catalogIdentity = catalogIdentity,
        coverUrl = coverUrl,
    )

    private data class PersistedLibraryIdentity(
        val runtimeGameId: GameId,
        val catalogIdentity: LibraryGameIdentity?,
    )

    private companion object {
        const val LEGACY_FAVORITE_IDS_KEY = "favorite_game_ids"
        const val LEGACY_GROUPS_KEY = "game_groups_json"
        const val LEGACY_LAST_PLAYED_KEY = "last_played_timestamps_json"
    }

    /**
     * The title and entry point are lowercased because the pattern is lowercase. It matches
     * substrings, so "Editor.exe" or "MyDemo" are also ignored.
     */
    private fun RuntimeTarget.isIgnoredShortcut(): Boolean =
        IGNORED_SHORTCUT_REGEX.containsMatchIn(title.lowercase()) ||
            IGNORED_SHORTCUT_REGEX.containsMatchIn(entryPoint.lowercase())

    // Higher scores favour script-extender loaders and shipping executables; tools and installers rank lower.
    private fun RuntimeTarget.scoreLauncher(): Int {
        val t = title.lowercase()
        val e = entryPoint.lowercase()
        var score = 0
        if (e.contains("skse") || t.contains("skse") || e.contains("f4se") ||
            t.contains("f4se") || e.contains("obse") || t.contains("obse") ||
            e.contains("nvse") || t.contains("nvse") || e.contains("sfse") || t.contains("sfse")) {
            score += 100
        }
        // The second test covers the first, so shipping adds 80 only once. Examples:
        // "skse64_loader.exe" scores 100, "Game-Win64-Shipping.exe" scores 80, and "setup.exe"
        // scores -80 unless the tool pattern also matches.
        if (e.contains("-win64-shipping") || e.contains("shipping")) score += 80
        if (e.endsWith("tesv.exe") || e.endsWith("skyrimse.exe") || e.endsWith("game.exe")) score += 60
        val toolMatcher = HandheldGameFolderScanner.TOOL_SUFFIX_REGEX
        if (toolMatcher.containsMatchIn(t) || toolMatcher.containsMatchIn(e)) score -= 50
        if (t.contains("setup") || t.contains("install") || e.contains("setup") || e.contains("install")) score -= 80
        return score
    }
}
