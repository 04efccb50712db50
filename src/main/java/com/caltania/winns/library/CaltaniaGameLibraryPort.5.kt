package com.caltania.winns.library

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.caltania.container.ContainerManager
import com.caltania.winns.runtime.AtomicShortcutExtraDataFile
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeLibraryGameIdentityResolution
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import com.caltania.winns.runtime.CaltaniaGameContainerProvisioner
import com.caltania.winns.runtime.CaltaniaShortcutGameIdentityMigrator
import com.caltania.winns.runtime.toGameId
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.LibraryGameIdentityProvider
import dev.obnofen.core.domain.localLibraryGameIdentity
import dev.obnofen.core.domain.steamLibraryGameIdentity
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import dev.obnofen.core.model.GameId
import dev.obnofen.data.catalog.FileGameMetadataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest
import kotlin.text.Charsets

/**
 * Builds the library snapshot from runtime targets and the catalog, and keeps lookup maps between
 * game ids and runtime target ids. Each map is replaced whole on publish, so readers never see a
 * partly built one.
 */
class CaltaniaGameLibraryPort internal constructor(
    private val context: Context,
    private val runtimeEngine: RuntimeEngine,
    private val catalog: CatalogRepository,
    private val preferences: SharedPreferences,
    private val provisioner: CaltaniaGameContainerProvisioner,
    private val identityMigrator: CaltaniaShortcutGameIdentityMigrator = CaltaniaShortcutGameIdentityMigrator(),
    val containerBindings: CaltaniaGameContainerBindingPort = CaltaniaGameContainerBindingPort(
        context = context,
    ),
    private val runProfiles: CatalogRunProfileRepository? = null,
) : GameLibraryPort {

    private val mutableSnapshot = MutableStateFlow<GameLibrarySnapshot>(
        GameLibrarySnapshot.Loading(),
    )

    @Volatile
    private var targetIdsByGameId: Map<GameId, String> = emptyMap()

    @Volatile
    private var gameIdsByTargetId: Map<String, GameId> = emptyMap()

    @Volatile
    private var auxiliaryTargetsByGameId: Map<GameId, List<RuntimeTarget>> = emptyMap()

    private companion object

    suspend fun publishRuntimeSnapshot() = withContext(Dispatchers.IO) {
        val runtimeSnapshot = runtimeEngine.snapshot()
        // The lookup maps are cleared so ids from an earlier snapshot no longer resolve while the
        // runtime is down.
        if (!runtimeSnapshot.ready) {
            mutableSnapshot.value = GameLibrarySnapshot.Unavailable("Caltania 运行时尚未初始化")
        targetIdsByGameId = emptyMap()
        gameIdsByTargetId = emptyMap()
            return@withContext
        }
        val favoriteIds = preferences.getStringSet(PREF_FAVORITE_GAME_IDS, emptySet())
            ?: emptySet()
        val lastPlayedTimestamps = loadLastPlayedTimestamps()

        val entries = runCatching { catalog.observeCatalogEntries().first() }.getOrDefault(emptyList())
        Log.d("CaltaniaGameLibrary", "catalogEntries count: ${entries.size}")
        val catalogByGameId = entries.associateBy { it.gameId }
        val catalogByTitle = entries.associateBy { it.title.lowercase() }
        val catalogByNormTitle = entries
            .mapNotNull { entry ->
                val norm = HandheldGameFolderScanner.normalizeForLookup(entry.title)
                // Normalized titles shorter than 2 chars or made only of digits are left out to
                // avoid spurious matches. On duplicate keys the later entry wins, as with
                // associateBy.
                if (norm.length >= 2 && !norm.matches(Regex("^\\d+$"))) norm to entry else null
            }.toMap()

        val persistedIdentities = runtimeSnapshot.targets
            .asSequence()
            .filter { it.kind == RuntimeTargetKind.GAME }
            .associate { target ->
                target.id to when (val resolution = identityMigrator.migrate(target, entries)) {
                    is RuntimeLibraryGameIdentityResolution.Bound -> PersistedLibraryIdentity(
                        runtimeGameId = resolution.runtimeGameId,
                        catalogIdentity = resolution.identity,
                    )
                    is RuntimeLibraryGameIdentityResolution.Unbound -> PersistedLibraryIdentity(
                        runtimeGameId = resolution.runtimeGameId,
                        catalogIdentity = null,
                    )
                    // Without migration data the target's own id is used and no catalog identity
                    // is attached.
                    RuntimeLibraryGameIdentityResolution.Unavailable -> PersistedLibraryIdentity(
                        runtimeGameId = target.toGameId(),
                        catalogIdentity = null,
                    )
                }
            }

        // Pre-provision shortcut containers that have run profiles for their game
        runCatching {
            val repository = runProfiles ?: return@runCatching
            ContainerManager(context).loadShortcuts(null)
                .filterNot { shortcut -> shortcut.file.isDirectory }
                .forEach { shortcut ->
                    val targetId = "shortcut:${shortcut.container.id}:${shortcut.file.name}"
                    // Canonical id order is the migrated identity, then either stored shortcut
                    // extra, then a local id from the file name.
                    val canonicalId = persistedIdentities[targetId]
                        ?.catalogIdentity
                        ?.canonicalGameId
                        ?.value
                        ?: shortcut.getExtra("canonicalGameId")
                        ?: shortcut.getExtra("winnsCanonicalGameId")
                        ?: ("winns.game.local." + HandheldGameFolderScanner.normalizeForLookup(shortcut.file.nameWithoutExtension))
                    val profiles = repository.getRunProfiles(canonicalId)
                    if (profiles.isNotEmpty()) {
                        provisioner.preProvisionShortcut(shortcut, canonicalId, profiles)
                    }
                }
        }

        val gameTargets = runtimeSnapshot.targets
            .filter { it.kind == RuntimeTargetKind.GAME }
            .filterNot { isIgnoredShortcut(it) }

        // Clusters targets without a usable persisted id by container and cleaned title. For
        // "shortcut:3:Foo.lnk" titled "Half-Life 2" the digest input is "cluster:3:<cleaned
        // title>", and the first 12 digest bytes give 24 hex chars, so the id is
        // "target-cl-halflife2-<24 hex>". Non-shortcut targets use container "1".
        fun fallbackClusterRuntimeId(target: RuntimeTarget): GameId {
            val containerId = if (target.id.startsWith("shortcut:")) target.id.removePrefix("shortcut:").substringBefore(':') else "1"
            val base = HandheldGameFolderScanner.cleanBaseGameTitle(target.title)
            val raw = "cluster:$containerId:$base"
            val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            val hex = digest.take(12).joinToString("") { "%02x".format(it) }
            val normalized = base.lowercase().replace(Regex("[^a-z0-9]"), "").take(16)
            return GameId(if (normalized.isNotBlank()) "target-cl-$normalized-$hex" else "target-cl-$hex")
        }

        val targetsByRuntimeGameId = gameTargets.groupBy { target ->
            val persisted = persistedIdentities[target.id]?.runtimeGameId
            // Only persisted ids in the "winns.game." namespace group targets. Any other id falls
            // back to title clustering, so differently named shortcuts for one game can share a
            // group.
            if (persisted != null && persisted.value.startsWith("winns.game.")) {
                persisted
            } else {
                fallbackClusterRuntimeId(target)
            }
        }
        val selectedTargets = targetsByRuntimeGameId.mapValues { (runtimeGameId, targets) ->
            val preferredTargetId = containerBindings.preferredTargetId(
                gameId = runtimeGameId,
                targetIds = targets.map { t -> t.id },
            )
            // Selection order is the bound preferred target, then the best launcher score, then
            // the first target.
            targets.firstOrNull { t -> t.id == preferredTargetId }
                ?: targets.maxByOrNull { t -> scoreLauncher(t) }
                ?: targets.first()
        }
        // Non-selected targets of each game, reachable by all ids of the selected target
        val auxMap = LinkedHashMap<GameId, List<RuntimeTarget>>()
        // Siblings are stored under the group id, the persisted runtime id and the target's own
        // id, so a lookup by any of these aliases finds them.
        targetsByRuntimeGameId.forEach { (runtimeGameId, allTargets) ->
            val selected = selectedTargets[runtimeGameId]
            val others = allTargets.filter { t -> t.id != selected?.id }
            if (others.isNotEmpty()) {
                auxMap[runtimeGameId] = others
                selected?.let { sel ->
                    persistedIdentities[sel.id]?.let { pi ->
                        auxMap[pi.runtimeGameId] = others
                    }
                    auxMap[sel.toGameId()] = others
                }
            }
        }
        auxiliaryTargetsByGameId = auxMap

        val games = selectedTargets.map { (runtimeGameId, target) ->
            val persisted = persistedIdentities[target.id] ?: PersistedLibraryIdentity(runtimeGameId = runtimeGameId, catalogIdentity = null)
            val baseTitle = HandheldGameFolderScanner.cleanBaseGameTitle(target.title)
            val norm = HandheldGameFolderScanner.normalizeForLookup(baseTitle)
            val entry = run {
                // A persisted canonical id wins over title matching. The final fallback queries
                // one catalog page of 5 entries, and any error there yields no match.
                val p = persisted.catalogIdentity?.canonicalGameId?.let { catalogByGameId[it.value] }
                if (p != null) p else HandheldGameFolderScanner.matchCatalogEntry(baseTitle, entries)
                    ?: HandheldGameFolderScanner.matchCatalogEntry(target.title, entries)
                    ?: catalogByTitle[baseTitle.lowercase()]
                    ?: (if (norm.length >= 2 && !norm.matches(Regex("^\\d+$"))) catalogByNormTitle[norm] else null)
                    ?: runCatching {
                        catalog.getCatalogPage(1, 5, null, baseTitle, null).entries.firstOrNull { candidate ->
                            candidate.title.equals(baseTitle, ignoreCase = true) ||
                                candidate.title.contains(baseTitle, ignoreCase = true)
                        }
                    }.getOrNull()
            }
            Log.d("CaltaniaGameLibrary",
              "Game: title=${target.title}, baseTitle=$baseTitle, id=${target.id}, persisted=${persisted.catalogIdentity?.canonicalGameId?.value}, matchedEntry=${entry?.title}, cover=${entry?.coverUrl}")

            // A persisted non-LOCAL identity is kept. Otherwise one is derived from the matched
            // entry, for example "winns.game.steam.123" with a blank sourceExternalId gives a
            // Steam identity "123". If nothing is derived, the persisted LOCAL identity is used.
            val catalogIdentity = persisted.catalogIdentity?.takeIf { it.provider != LibraryGameIdentityProvider.LOCAL } ?: run {
                if (entry == null) return@run null
                val sourceId = entry.sourceExternalId.takeIf { it.isNotBlank() }
                    ?: entry.gameId.removePrefix("winns.game.steam.").takeIf { it != entry.gameId }
                sourceId?.let { steamLibraryGameIdentity(it) }
                    ?: entry.gameId.removePrefix("winns.game.local.").takeIf { it != entry.gameId }
                        ?.let { localName -> localLibraryGameIdentity(localName) }
            } ?: persisted.catalogIdentity
            // Last-played falls back from the runtime game id to the target id, then to the
            // target's modification time when it is positive.
            val lastPlayed = lastPlayedTimestamps[persisted.runtimeGameId.value] ?: lastPlayedTimestamps[target.id] ?: target.modifiedAtEpochMillis.takeIf { it > 0 }
            val coverUrl = entry?.coverUrl?.takeIf { it.isNotBlank() }
                ?: target.coverUrl?.takeIf { it.isNotBlank() }

            if (entry != null) {
                kotlin.runCatching {
                    // Failures are swallowed. A second copy is saved under the local id so
                    // metadata lookups by local id also find it.
                    val store = FileGameMetadataStore(File(context.filesDir, "game_metadata"))
                    store.save(entry)
                    // Also save the entry under its local game id
                    if (norm.isNotEmpty() && entry.gameId != "winns.game.local.$norm") {
                        store.save(entry.copy(gameId = "winns.game.local.$norm"))
                    }
                }
            }

            // Store the cover and canonical id on shortcuts that have no cover yet
            if (!coverUrl.isNullOrBlank() && target.id.startsWith("shortcut:")) {
                kotlin.runCatching {
                    val manager = ContainerManager(context)
                    val shortcut = manager.loadShortcuts(null).firstOrNull { s -> "shortcut:${s.container.id}:${s.file.name}" == target.id }
                    // Only shortcuts without a stored cover are written, so existing covers are
                    // never overwritten.
                    if (shortcut != null && shortcut.getExtra("winnsCoverUrl").isNullOrBlank()) {
                        val canonicalId = entry?.gameId ?: persisted.catalogIdentity?.canonicalGameId?.value ?: ("winns.game.local." + norm)
                        // Both key pairs are written because canonical ids are read back from
                        // either "canonicalGameId" or "winnsCanonicalGameId".
                        AtomicShortcutExtraDataFile(context.filesDir.toPath()).update(shortcut.file.toPath()) { current ->
                            current.toMutableMap().apply {
                                this["winnsCoverUrl"] = coverUrl
                                this["coverUrl"] = coverUrl
                                this["canonicalGameId"] = canonicalId
                                this["winnsCanonicalGameId"] = canonicalId
                            }
                        }
                    }
                }
            }
            target.toLibraryGame(
                id = runtimeGameId,
                isFavorite = runtimeGameId.value in favoriteIds || persisted.runtimeGameId.value in favoriteIds,
                catalogIdentity = catalogIdentity,
                coverUrl = coverUrl,
                lastPlayedAtEpochMillis = lastPlayed,
                titleOverride = entry?.title ?: baseTitle,
            )
        }

        val containerTargets = runtimeSnapshot.targets.filter { it.kind == RuntimeTargetKind.DESKTOP }
        val containerGames = containerTargets.map { target ->
            val containerId = target.id.removePrefix("container:").toIntOrNull() ?: 1
            val gameId = GameId("winns.container.$containerId")
            target.toLibraryGame(
                id = gameId,
                isFavorite = gameId.value in favoriteIds,
                catalogIdentity = null,
                coverUrl = null,
                lastPlayedAtEpochMillis = lastPlayedTimestamps[gameId.value] ?: lastPlayedTimestamps[target.id],
            )
        }
        val allGames = games + containerGames

        // Every target of a group, selected or not, maps back to the group id.
        val gameIdMap = LinkedHashMap<String, GameId>()
        targetsByRuntimeGameId.forEach { (runtimeGameId, allTargets) ->
            allTargets.forEach { t -> gameIdMap[t.id] = runtimeGameId }
        }
        containerTargets.forEach { target ->
            val containerId = target.id.removePrefix("container:").toIntOrNull() ?: 1
            gameIdMap[target.id] = GameId("winns.container.$containerId")
        }
        gameIdsByTargetId = gameIdMap

        val targetMap = LinkedHashMap<GameId, String>()
        // The selected target is reachable by every alias. If aliases collide across games, the
        // later game overwrites the earlier one.
        selectedTargets.forEach { (runtimeGameId, target) ->
            targetMap[runtimeGameId] = target.id
            val persisted = persistedIdentities[target.id]
            if (persisted != null) {
                targetMap[persisted.runtimeGameId] = target.id
            }
            targetMap[target.toGameId()] = target.id
            persisted?.catalogIdentity?.let { identity ->
                targetMap[identity.canonicalGameId] = target.id
            }
            // Keeps only lowercase ASCII letters and digits, for example "Half-Life 2" becomes
            // "winns.game.local.halflife2".
            val localName = HandheldGameFolderScanner.cleanBaseGameTitle(target.title)
                .lowercase()
                .replace(Regex("[^a-z0-9]"), "")
            if (localName.isNotBlank()) {
                kotlin.runCatching {
                    targetMap[GameId("winns.game.local.$localName")] = target.id
                }
            }
        }
        containerTargets.forEach { target ->
            val containerId = target.id.removePrefix("container:").toIntOrNull() ?: 1
            targetMap[GameId("winns.container.$containerId")] = target.id
        }
        targetIdsByGameId = targetMap

        val allGroups = loadGroups()
        val validGameIds = allGames.mapTo(mutableSetOf()) { it.id }
        // Groups in the snapshot list only games present in it.
        val groups = allGroups.map { group ->
            group.copy(gameIds = group.gameIds.intersect(validGameIds))
        }
        // Published last, after all lookup maps are replaced, so a consumer reacting to Ready can
        // already resolve every listed game id to a target.
        mutableSnapshot.value = GameLibrarySnapshot.Ready(games = allGames, groups = groups)
    }
}

private const val PREF_FAVORITE_GAME_IDS = "favorite_game_ids"
