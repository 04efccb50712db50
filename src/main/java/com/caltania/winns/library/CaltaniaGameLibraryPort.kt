/*
 * Turns the runtime engine's launch targets into the game library. publishRuntimeSnapshot groups
 * GAME targets into logical games, picks one launch target for each game, matches catalog entries
 * for titles and covers, adds one entry for each DESKTOP target, and publishes the result through
 * a StateFlow. The same pass rebuilds the volatile maps between game ids and target ids. targetId,
 * gameIdForTarget, launchTarget and the container-binding calls read those maps, so they reflect
 * the last published snapshot. Favorites, groups and last-played times are kept in a private
 * SharedPreferences file. Commands, container binding and deletion run under one Mutex, while
 * launchTarget takes it only to record the play time and republish.
 */
package com.caltania.winns.library

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.caltania.container.ContainerManager
import com.caltania.winns.backup.WinNsBackupServices
import com.caltania.winns.runtime.AtomicShortcutExtraDataFile
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import com.caltania.winns.runtime.CaltaniaGameContainerProvisioner
import com.caltania.winns.runtime.CaltaniaShortcutGameIdentityMigrator
import com.caltania.winns.runtime.GameContainerBindingReadResult
import com.caltania.winns.runtime.GameContainerBindingWriteResult
import com.caltania.winns.runtime.GameContainerLaunchBinding
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeLaunchResult
import com.caltania.winns.runtime.RuntimeLibraryGameIdentityResolution
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.RuntimeTargetKind
import com.caltania.winns.runtime.isRuntimeTargetGameId
import com.caltania.winns.runtime.toGameId
import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.HandheldGameFolderScanner
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.LibraryGameGroup
import dev.obnofen.core.domain.LibraryGameIdentity
import dev.obnofen.core.domain.LibraryGameIdentityProvider
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import dev.obnofen.core.domain.localLibraryGameIdentity
import dev.obnofen.core.domain.steamLibraryGameIdentity
import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId
import dev.obnofen.data.catalog.FileGameMetadataStore
import dev.obnofen.feature.gamedetail.GameDeleteMode
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * The catalog serves as the run-profile source only when it also implements
 * CatalogRunProfileRepository.
 */
class CaltaniaGameLibraryPort(
    context: Context,
    private val runtimeEngine: RuntimeEngine,
    private val catalog: CatalogRepository,
) : GameLibraryPort {
    /**
     * Holds favorites as a string set, and groups and last-played times as JSON strings, under the
     * keys in the companion object.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "winns-game-library",
        Context.MODE_PRIVATE,
    )
    /**
     * Starts as Loading; only publishRuntimeSnapshot replaces it, with either Unavailable or
     * Ready.
     */
    private val mutableSnapshot = MutableStateFlow<GameLibrarySnapshot>(GameLibrarySnapshot.Loading)
    /**
     * Serialises every read-modify-write of the preferences and every republish. Kotlin's Mutex is
     * not reentrant, so code already holding it must call publishRuntimeSnapshot directly rather
     * than refresh or execute.
     */
    private val mutationMutex = Mutex()
    private val identityMigrator = CaltaniaShortcutGameIdentityMigrator(context.applicationContext)
    internal val containerBindings = CaltaniaGameContainerBindingPort(context.applicationContext)
    /**
     * Null when the catalog has no run profiles. launchTarget then always takes a direct-launch
     * fallback, and publishRuntimeSnapshot skips pre-provisioning.
     */
    private val runProfiles = catalog as? CatalogRunProfileRepository
    private val appContext = context.applicationContext
    private val provisioner = CaltaniaGameContainerProvisioner(appContext)
    /**
     * Maps every alias of a game (runtime id, persisted id, the target's own id, canonical id,
     * local slug id) to its selected target. These three maps are replaced whole on each publish
     * and never changed in place, so readers outside the mutex see one complete map.
     */
    @Volatile private var targetIdsByGameId: Map<GameId, String> = emptyMap()
    /**
     * Maps every grouped target, selected or not, and every desktop target to its logical game id.
     */
    @Volatile private var gameIdsByTargetId: Map<String, GameId> = emptyMap()
    /**
     * Non-selected targets of each game, keyed by each id of the game's selected target.
     */
    @Volatile private var auxiliaryTargetsByGameId: Map<GameId, List<RuntimeTarget>> = emptyMap()

    // Shortcuts matching this (uninstallers, installers of runtimes, readmes, web links) are not games.
    private val IGNORED_SHORTCUT_REGEX = Regex("(?i)(?:unins\\d*|uninstall|卸载|dxsetup|vcredist|dotnet|prereq|redist|readme|\\bhelp\\b|\\.url$|\\.website$)")

    /**
     * Empty before the first Ready publish, and for a game that has only one target.
     */
    fun auxiliaryTargets(gameId: GameId): List<RuntimeTarget> =
        auxiliaryTargetsByGameId[gameId] ?: emptyList()

    override fun observeLibrary(): Flow<GameLibrarySnapshot> = mutableSnapshot.asStateFlow()

    /**
     * Republishes under the mutex so it cannot interleave with a command or a launch that is
     * recording its play time.
     */
    override suspend fun refresh(): Unit = mutationMutex.withLock {
        publishRuntimeSnapshot()
    }

    /**
     * Each command rewrites stored groups or favorites, then republishes so the snapshot's groups
     * are filtered against the current games.
     */
    override suspend fun execute(command: GameLibraryCommand): Unit = mutationMutex.withLock {
        when (command) {
            is GameLibraryCommand.SetFavorite -> setFavorite(command.gameId, command.favorite)
            is GameLibraryCommand.CreateGroup -> saveGroups(loadGroups() + command.group)
            is GameLibraryCommand.RenameGroup -> saveGroups(loadGroups().map { group ->
                if (group.id == command.groupId) group.copy(name = command.name) else group
            })
            is GameLibraryCommand.DeleteGroup -> saveGroups(loadGroups().filterNot { it.id == command.groupId })
            is GameLibraryCommand.SetGroupMembership -> saveGroups(loadGroups().map { group ->
                if (group.id != command.groupId) group else {
                    val id = command.gameId
                    // gameIds is a set, so adding an id already present or removing one that is
                    // absent leaves the group unchanged.
                    group.copy(gameIds = if (command.included) group.gameIds + id else group.gameIds - id)
                }
            })
            is GameLibraryCommand.ReorderGroups -> {
                // Listed groups take sortOrder 0..n-1 in command order, and unknown ids are
                // skipped. Unlisted groups follow in their stored order: stored A,B,C with command
                // [C,A] gives C=0, A=1, B=2.
                val all = loadGroups()
                val byId = all.associateBy { it.id }
                val ordered = command.groupIds.mapIndexedNotNull { index, id -> byId[id]?.copy(sortOrder = index) }
                saveGroups(ordered + byId.values.filterNot { it.id in command.groupIds }
                    .mapIndexed { index, group -> group.copy(sortOrder = ordered.size + index) })
            }
        }
        publishRuntimeSnapshot()
    }

    /**
     * An unknown game is rejected before the binding store is touched. Only a Bound result
     * republishes, because the binding can change which target publishRuntimeSnapshot selects.
     */
    suspend fun bindContainer(gameId: GameId, containerId: Int): GameContainerBindingWriteResult { return mutationMutex.withLock { withContext(Dispatchers.IO) {
        val targetId = targetId(gameId) ?: return@withContext GameContainerBindingWriteResult.Rejected("所选游戏未找到，请检查快捷方式")
        containerBindings.bind(gameId, targetId, containerId).also { result ->
            when (result) {
                is GameContainerBindingWriteResult.Bound -> publishRuntimeSnapshot()
                is GameContainerBindingWriteResult.Rejected -> Unit
            }
        }
    } } }

    /**
     * Runs the delete action on IO while holding the mutex, so no publish rebuilds the maps it
     * reads mid-delete.
     */
    suspend fun deleteGame(gameId: GameId, mode: GameDeleteMode, backupServices: WinNsBackupServices): Result<String> { return mutationMutex.withLock { withContext(Dispatchers.IO) {
        DeleteGameAction(mode, this@CaltaniaGameLibraryPort, gameId, backupServices)()
    } } }

    /**
     * Resolves the game's selected target through the alias maps, then defers to launchTarget.
     */
    suspend fun launch(gameId: GameId): RuntimeLaunchResult {
        val targetId = targetId(gameId)
            ?: return RuntimeLaunchResult.Rejected("所选游戏未找到，请检查快捷方式")
        return launchTarget(targetId)
    }

    /**
     * Picks the effective target (container binding, then snapshot lookup) and launches non-game
     * targets directly. Game targets use run-profile provisioning when the identity is bound and
     * profiles exist, otherwise a direct launch. The lookups run without the mutex; it is taken
     * only after a Dispatched result, to record play times and republish.
     */
    suspend fun launchTarget(targetId: String): RuntimeLaunchResult {
        val logicalGameId = gameIdsByTargetId[targetId]
        // 容器绑定接入：查找游戏到容器的映射，将 targetId 替换为容器 targetId
        val effectiveTargetId = if (logicalGameId != null) {
            // Bindings are consulted only for targets known to the last publish; an unknown target
            // id is launched as given.
            when (val binding = containerBindings.resolveForLaunch(logicalGameId, targetId)) {
                is GameContainerLaunchBinding.Explicit -> {
                    // 验证容器 targetId 在当前 snapshot 中存在
                    val snapshotTargets = runtimeEngine.snapshot().targets
                    val containerExists = snapshotTargets.any { target -> target.id == binding.targetId }
                    if (containerExists) {
                        binding.targetId
                    } else {
                        // An explicit binding to a target missing from the live snapshot does not
                        // block the launch; the original target is used instead.
                        targetId // 容器设备不可用，降级到直接启动
                    }
                }
                is GameContainerLaunchBinding.Rejected -> {
                    Log.w("WinNsLaunch", "Container binding rejected: ${binding.reason}, falling back to target launch")
                    targetId
                }
                is GameContainerLaunchBinding.Automatic -> targetId
            }
        } else {
            targetId
        }
        // 在当前 snapshot 中查找目标：先找 ID 完全相同的，再找两者都是快捷方式且最后一个 ':' 之后的部分相同
        val snapshotTargets = runtimeEngine.snapshot().targets
        // The second search lets a shortcut id match across containers. For example,
        // shortcut:2:Game.desktop matches shortcut:1:Game.desktop when no exact id exists.
        val target = snapshotTargets.find { target -> target.id == effectiveTargetId } ?: snapshotTargets.find { target ->
            target.id.startsWith("shortcut:") && effectiveTargetId.startsWith("shortcut:") &&
                target.id.substringAfterLast(':') == effectiveTargetId.substringAfterLast(':')
        }
        if (target == null) {
            return RuntimeLaunchResult.Rejected("所选游戏未找到，请检查快捷方式")
        }

        // 非游戏目标直接走原有启动管线
        if (target.kind != RuntimeTargetKind.GAME) {
            // Desktop and other non-game targets skip identity and run-profile handling. Only the
            // target and effective ids get a play time.
            val result = runtimeEngine.launch(target.id)
            if (result is RuntimeLaunchResult.Dispatched) {
                mutationMutex.withLock {
                    recordLastPlayed(target.id, effectiveTargetId)
                    publishRuntimeSnapshot()
                }
            }
            return result
        }

        // A failing catalog read yields an empty list, so the migrator runs with no entries rather
        // than aborting the launch.
        val gameCatalog = try {
            catalog.observeCatalogEntries().first()
        } catch (cause: Throwable) {
            emptyList()
        }
        val resolution = identityMigrator.migrate(target, gameCatalog)

        // 身份未绑定或不可用 → 回退到直接启动
        if (resolution !is RuntimeLibraryGameIdentityResolution.Bound) {
            val result = runtimeEngine.launch(target.id)
            if (result is RuntimeLaunchResult.Dispatched) {
                mutationMutex.withLock {
                    // Blank ids are skipped by recordLastPlayed, so an unmapped target (null
                    // logical id) records only its real ids.
                    recordLastPlayed(target.id, effectiveTargetId, logicalGameId?.value.orEmpty(), target.toGameId().value)
                    publishRuntimeSnapshot()
                }
            }
            return result
        }

        // Run profiles are looked up by the catalog's canonical id, not by the runtime target id.
        val canonicalGameId = resolution.identity.canonicalGameId.value
        val candidates = try {
            runProfiles?.getRunProfiles(canonicalGameId).orEmpty()
        } catch (cause: Throwable) {
            emptyList()
        }

        // 无运行配置 → 回退
        if (candidates.isEmpty()) {
            val result = runtimeEngine.launch(target.id)
            if (result is RuntimeLaunchResult.Dispatched) {
                mutationMutex.withLock {
                    recordLastPlayed(target.id, effectiveTargetId, logicalGameId?.value.orEmpty(), target.toGameId().value)
                    publishRuntimeSnapshot()
                }
            }
            return result
        }

        // 正常路径：按运行配置预配并启动游戏
        val provisionResult = runtimeEngine.provisionAndLaunchGame(target.id, canonicalGameId, candidates)

        // 预配被拒绝 → 回退到直接启动
        if (provisionResult is RuntimeLaunchResult.Rejected) {
            // A rejected provisioning still tries a plain launch, and that launch's result is what
            // the caller sees.
            Log.w("WinNsLaunch", "Provisioning rejected: ${provisionResult.reason}, falling back to direct launch")
            val fallbackResult = runtimeEngine.launch(target.id)
            if (fallbackResult is RuntimeLaunchResult.Dispatched) {
                mutationMutex.withLock {
                    recordLastPlayed(target.id, effectiveTargetId, logicalGameId?.value.orEmpty(), target.toGameId().value)
                    publishRuntimeSnapshot()
                }
            }
            return fallbackResult
        }

        // A result that is neither Rejected nor Dispatched is returned without recording a play
        // time.
        if (provisionResult is RuntimeLaunchResult.Dispatched) {
            mutationMutex.withLock {
                recordLastPlayed(target.id, effectiveTargetId, logicalGameId?.value.orEmpty(), target.toGameId().value)
                publishRuntimeSnapshot()
            }
        }
        return provisionResult
    }

    /**
     * Lookup order: the alias map, then the winns.container. prefix, then the first target whose
     * logical id matches, then a slug match. In the slug match, winns.game.local.halflife2 finds
     * shortcut:1:Half-Life 2.desktop because "HalfLife2" equals "halflife2" ignoring case.
     */
    fun targetId(gameId: GameId): String? =
        targetIdsByGameId[gameId] ?: run {
            // Container game ids map straight to "desktop:<suffix>" without consulting the maps.
            if (gameId.value.startsWith("winns.container.")) return "desktop:" + gameId.value.removePrefix("winns.container.")
            // This reverse scan can return any target of the game, not necessarily the selected
            // one.
            gameIdsByTargetId.entries.firstOrNull { it.value.value == gameId.value }?.key
                ?: run {
                    // Match the shortcut file name, stripped to letters and digits, against the game id's slug.
                    val rawGameId = gameId.value.removePrefix("winns.game.local.").removePrefix("winns.game.steam.")
                    gameIdsByTargetId.keys.firstOrNull { targetId ->
                        targetId.substringAfterLast(':').removeSuffix(".desktop")
                            .replace("[^a-zA-Z0-9]".toRegex(), "")
                            .equals(rawGameId, ignoreCase = true)
                    }
                }
        }

    /**
     * Stores the same timestamp for every non-blank id passed in. Every caller holds
     * mutationMutex, so concurrent launches do not overwrite each other's read-modify-write of the
     * JSON map.
     */
    private fun recordLastPlayed(vararg targetIds: String) {
        val timestamp = System.currentTimeMillis()
        val next = loadLastPlayedTimestamps().toMutableMap()
        targetIds.filter { it.isNotBlank() }.forEach { next[it] = timestamp }
        preferences.edit().putString(
            LEGACY_LAST_PLAYED_KEY,
            JSONObject().apply { next.forEach { (key, value) -> put(key, value) } }.toString(),
        ).apply()
    }

    /**
     * Without a map entry, a shortcut id is turned into a local game id. shortcut:1:Half-Life
     * 2.desktop becomes winns.game.local.halflife2, and a file name with no letters or digits
     * yields null.
     */
    fun gameIdForTarget(targetId: String): GameId? = gameIdsByTargetId[targetId]
        ?: if (targetId.startsWith("desktop:")) {
            // A non-numeric suffix falls back to container 1, so "desktop:abc" yields
            // winns.container.1.
            GameId("winns.container." + (targetId.removePrefix("desktop:").toIntOrNull() ?: 1))
        } else if (targetId.startsWith("shortcut:")) {
            // Prefers the alias whose selected target is this id; several aliases may match, and
            // the first in map order wins.
            targetIdsByGameId.entries.firstOrNull { it.value == targetId }?.key
                ?: targetId.substringAfterLast(':').removeSuffix(".desktop")
                    .lowercase(Locale.ROOT)
                    .replace("[^a-z0-9]".toRegex(), "")
                    .takeIf { it.isNotBlank() }
                    ?.let { GameId("winns.game.local.$it") }
        } else null

    /**
     * Reads without the mutex, against the maps from the last publish.
     */
    suspend fun readContainerBinding(gameId: GameId): GameContainerBindingReadResult = withContext(Dispatchers.IO) {
        val targetId = targetId(gameId) ?: return@withContext GameContainerBindingReadResult.Unavailable(
            "所选游戏未找到，请检查快捷方式",
        )
        containerBindings.read(gameId, targetId)
    }

    /**
     * Other games read the second colon-separated field of their target id:
     * shortcut:3:Game.desktop and desktop:3 both give 3. An unresolved game or a non-numeric field
     * gives null.
     */
    fun containerId(gameId: GameId): Int? =
        if (gameId.value.startsWith("winns.container.")) gameId.value.removePrefix("winns.container.").toIntOrNull()
        else targetId(gameId)?.substringAfter(':', "")?.substringBefore(':')?.toIntOrNull()

    /**
     * Deletes the shortcut files of the game's selected target and of every auxiliary target.
     * Directories are never considered.
     */
    internal fun removeShortcutsForGame(gameId: GameId) {
        val manager = ContainerManager(appContext)
        val shortcuts = manager.loadShortcuts(null).filterNot { it.file.isDirectory }
        val stableTargetId = targetId(gameId)
        val executableTargetIds = auxiliaryTargets(gameId).map { it.id }
        val targetIds = (listOfNotNull(stableTargetId) + executableTargetIds).toMutableSet()
        // Checked before anything is deleted, so a game with no matching shortcut throws
        // IllegalStateException and leaves every file in place.
        check(
            shortcuts.any { shortcut ->
                targetIds.contains("shortcut:${shortcut.container.id}:${shortcut.file.name}")
            },
        ) { "未找到此游戏的精确快捷方式，请刷新游戏列表后重试" }
        shortcuts.forEach { shortcut ->
            val targetId = "shortcut:${shortcut.container.id}:${shortcut.file.name}"
            if (targetId in targetIds) {
                shortcut.file.delete()
                // A file that survives deletion throws at once; shortcuts deleted earlier in the
                // loop stay deleted.
                check(!shortcut.file.exists()) { "未能移除快捷方式：${shortcut.file.name}" }
            }
        }
    }

    /**
     * Rebuilds the whole snapshot and all three maps on IO. All callers in this class hold
     * mutationMutex, so two rebuilds never write the maps at once.
     */
    internal suspend fun publishRuntimeSnapshot() = withContext(Dispatchers.IO) {
        val runtimeSnapshot = runtimeEngine.snapshot()
        // An engine that is not ready publishes Unavailable and clears the two id maps. targetId
        // can then resolve only winns.container. ids.
        if (!runtimeSnapshot.ready) {
            mutableSnapshot.value = GameLibrarySnapshot.Unavailable("Caltania 运行时尚未初始化")
        targetIdsByGameId = emptyMap()
        gameIdsByTargetId = emptyMap()
            return@withContext
        }
        // Favorites may be stored under either a game's runtime id or its persisted id; both are
        // checked when games are built.
        val favoriteIds = preferences.getStringSet(LEGACY_FAVORITE_IDS_KEY, emptySet())
            ?: emptySet()
        val lastPlayedTimestamps = loadLastPlayedTimestamps()

        // A catalog failure leaves matching to the remaining fallbacks, which then find nothing,
        // and covers come only from the targets.
        val entries = runCatching { catalog.observeCatalogEntries().first() }.getOrDefault(emptyList())
        Log.d("CaltaniaGameLibrary", "catalogEntries count: ${entries.size}")
        // associateBy keeps the last entry for a duplicate key. Normalised titles shorter than two
        // characters or made only of digits are never indexed.
        val catalogByGameId = entries.associateBy { it.gameId }
        val catalogByTitle = entries.associateBy { it.title.lowercase() }
        val catalogByNormTitle = entries
            .mapNotNull { entry ->
                val norm = HandheldGameFolderScanner.normalizeForLookup(entry.title)
                if (norm.length >= 2 && !norm.matches(Regex("^\\d+$"))) norm to entry else null
            }.toMap()

        // Computed for every GAME target, including ignored shortcuts. An Unavailable resolution
        // falls back to the target's own game id.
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
                    RuntimeLibraryGameIdentityResolution.Unavailable -> PersistedLibraryIdentity(
                        runtimeGameId = target.toGameId(),
                        catalogIdentity = null,
                    )
                }
            }

        // Pre-provision shortcut containers that have run profiles for their game
        runCatching {
            // Everything runs inside runCatching: an exception stops the remaining shortcuts but
            // not the publish.
            val repository = runProfiles ?: return@runCatching
            ContainerManager(appContext).loadShortcuts(null)
                .filterNot { shortcut -> shortcut.file.isDirectory }
                .forEach { shortcut ->
                    val targetId = "shortcut:${shortcut.container.id}:${shortcut.file.name}"
                    // Canonical id order: the resolved catalog identity, then either canonical-id
                    // extra stored on the shortcut, then a local id from the normalised file name.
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

        // Ignored shortcuts are dropped here, after identities are resolved, so they never become
        // games.
        val gameTargets = runtimeSnapshot.targets
            .filter { it.kind == RuntimeTargetKind.GAME }
            .filterNot { it.isIgnoredShortcut() }

        // Derives a stable id from the container and the cleaned title, so targets with the same
        // cleaned title in one container fall into one group. It uses the first 12 SHA-256 bytes
        // as 24 hex characters, prefixed by up to 16 letters or digits of the title when there are
        // any.
        fun fallbackClusterRuntimeId(target: RuntimeTarget): GameId {
            val containerId = if (target.id.startsWith("shortcut:")) target.id.removePrefix("shortcut:").substringBefore(':') else "1"
            val base = HandheldGameFolderScanner.cleanBaseGameTitle(target.title)
            val raw = "cluster:$containerId:$base"
            val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray(Charsets.UTF_8))
            val hex = digest.take(12).joinToString("") { "%02x".format(it) }
            val normalized = base.lowercase().replace(Regex("[^a-z0-9]"), "").take(16)
            return GameId(if (normalized.isNotBlank()) "target-cl-$normalized-$hex" else "target-cl-$hex")
        }

        // The group key becomes the published game id. A persisted id in another namespace is
        // replaced by a cluster id.
        val targetsByRuntimeGameId = gameTargets.groupBy { target ->
            val persisted = persistedIdentities[target.id]?.runtimeGameId
            // Persisted ids in the "winns.game." namespace or of the runtime's "target-" form (the
            // one the import writes) group targets. Any other id falls back to title clustering.
            if (persisted != null && (persisted.value.startsWith("winns.game.") || isRuntimeTargetGameId(persisted.value))) {
                persisted
            } else {
                fallbackClusterRuntimeId(target)
            }
        }
        // Prefers the target the container binding names, then the highest scoreLauncher. groupBy
        // never yields an empty group, so first() is never reached on an empty list.
        val selectedTargets = targetsByRuntimeGameId.mapValues { (runtimeGameId, targets) ->
            val preferredTargetId = containerBindings.preferredTargetId(
                gameId = runtimeGameId,
                availableTargetIds = targets.map { t -> t.id },
            )
            targets.firstOrNull { t -> t.id == preferredTargetId }
                ?: targets.maxByOrNull { t -> t.scoreLauncher() }
                ?: targets.first()
        }
        // Non-selected targets of each game, reachable by all ids of the selected target
        val auxMap = LinkedHashMap<GameId, List<RuntimeTarget>>()
        // Registering the same list under the persisted id and the target's own id lets
        // auxiliaryTargets answer whichever alias a caller holds.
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

        // One library entry per group, built from its selected target.
        val games = selectedTargets.map { (runtimeGameId, target) ->
            val persisted = persistedIdentities[target.id] ?: PersistedLibraryIdentity(runtimeGameId = runtimeGameId, catalogIdentity = null)
            val baseTitle = HandheldGameFolderScanner.cleanBaseGameTitle(target.title)
            val norm = HandheldGameFolderScanner.normalizeForLookup(baseTitle)
            // Match order: the persisted canonical id, fuzzy matches on the cleaned and raw
            // titles, the exact lowercase title, the normalised title, and finally a live catalog
            // query.
            val entry = run {
                val p = persisted.catalogIdentity?.canonicalGameId?.let { catalogByGameId[it.value] }
                if (p != null) p else HandheldGameFolderScanner.matchCatalogEntry(baseTitle, entries)
                    ?: HandheldGameFolderScanner.matchCatalogEntry(target.title, entries)
                    ?: catalogByTitle[baseTitle.lowercase()]
                    ?: (if (norm.length >= 2 && !norm.matches(Regex("^\\d+$"))) catalogByNormTitle[norm] else null)
                    ?: runCatching {
                        // Accepts the first returned entry whose title equals or contains the base
                        // title, ignoring case; any failure yields no match.
                        catalog.getCatalogPage(1, 5, null, baseTitle, null).entries.firstOrNull { candidate ->
                            candidate.title.equals(baseTitle, ignoreCase = true) ||
                                candidate.title.contains(baseTitle, ignoreCase = true)
                        }
                    }.getOrNull()
            }
            Log.d("CaltaniaGameLibrary",
              "Game: title=${target.title}, baseTitle=$baseTitle, id=${target.id}, persisted=${persisted.catalogIdentity?.canonicalGameId?.value}, matchedEntry=${entry?.title}, cover=${entry?.coverUrl}")

            // A non-LOCAL persisted identity wins. Otherwise the entry gives a Steam identity from
            // sourceExternalId or a winns.game.steam. id, or else a local one from a
            // winns.game.local. id. When none applies, the persisted identity is kept even if it
            // is LOCAL.
            val catalogIdentity = persisted.catalogIdentity?.takeIf { it.provider != LibraryGameIdentityProvider.LOCAL } ?: run {
                if (entry == null) return@run null
                val sourceId = entry.sourceExternalId.takeIf { it.isNotBlank() }
                    ?: entry.gameId.removePrefix("winns.game.steam.").takeIf { it != entry.gameId }
                sourceId?.let { steamLibraryGameIdentity(it) }
                    ?: entry.gameId.removePrefix("winns.game.local.").takeIf { it != entry.gameId }
                        ?.let { localName -> localLibraryGameIdentity(localName) }
            } ?: persisted.catalogIdentity
            // Play time is read under the persisted id, then the target id. A positive file
            // modification time is the last fallback.
            val lastPlayed = lastPlayedTimestamps[persisted.runtimeGameId.value] ?: lastPlayedTimestamps[target.id] ?: target.modifiedAtEpochMillis.takeIf { it > 0 }
            val coverUrl = entry?.coverUrl?.takeIf { it.isNotBlank() }
                ?: target.coverUrl?.takeIf { it.isNotBlank() }

            // Saves the matched entry under its own id and, if different, under the local slug id,
            // so metadata can be found by either. Failures are ignored.
            if (entry != null) {
                kotlin.runCatching {
                    val store = FileGameMetadataStore(File(appContext.filesDir, "game_metadata"))
                    store.save(entry)
                    // Also save the entry under its local game id
                    if (norm.isNotEmpty() && entry.gameId != "winns.game.local.$norm") {
                        store.save(entry.copy(gameId = "winns.game.local.$norm"))
                    }
                }
            }

            // Store the cover and canonical id on shortcuts that have no cover yet
            if (!coverUrl.isNullOrBlank() && target.id.startsWith("shortcut:")) {
                // All shortcuts are reloaded for each game target that has a cover.
                kotlin.runCatching {
                    val manager = ContainerManager(appContext)
                    val shortcut = manager.loadShortcuts(null).firstOrNull { s -> "shortcut:${s.container.id}:${s.file.name}" == target.id }
                    // Only shortcuts without a stored cover are written, so an existing cover and
                    // canonical id are never overwritten here.
                    if (shortcut != null && shortcut.getExtra("winnsCoverUrl").isNullOrBlank()) {
                        val canonicalId = entry?.gameId ?: persisted.catalogIdentity?.canonicalGameId?.value ?: ("winns.game.local." + norm)
                        AtomicShortcutExtraDataFile(appContext.filesDir.toPath()).update(shortcut.file.toPath()) { current ->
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
            // A game counts as favorite if either its group id or its persisted id is in the
            // favorite set.
            target.toLibraryGame(
                id = runtimeGameId,
                favorite = runtimeGameId.value in favoriteIds || persisted.runtimeGameId.value in favoriteIds,
                catalogIdentity = catalogIdentity,
                coverUrl = coverUrl,
                lastPlayedAtEpochMillis = lastPlayed,
                displayTitle = entry?.title ?: baseTitle,
            )
        }

        // Each desktop target becomes a container entry. A non-numeric suffix maps to container 1,
        // so several such targets would share one id.
        val containerTargets = runtimeSnapshot.targets.filter { it.kind == RuntimeTargetKind.DESKTOP }
        val containerGames = containerTargets.map { target ->
            val containerId = target.id.removePrefix("desktop:").toIntOrNull() ?: 1
            val gameId = GameId("winns.container.$containerId")
            target.toLibraryGame(
                id = gameId,
                favorite = gameId.value in favoriteIds,
                catalogIdentity = null,
                coverUrl = null,
                lastPlayedAtEpochMillis = lastPlayedTimestamps[gameId.value] ?: lastPlayedTimestamps[target.id],
            )
        }
        val allGames = games + containerGames

        // Maps every grouped target, including auxiliary ones, to its game; ignored shortcuts get
        // no entry.
        val gameIdMap = LinkedHashMap<String, GameId>()
        targetsByRuntimeGameId.forEach { (runtimeGameId, allTargets) ->
            allTargets.forEach { t -> gameIdMap[t.id] = runtimeGameId }
        }
        containerTargets.forEach { target ->
            val containerId = target.id.removePrefix("desktop:").toIntOrNull() ?: 1
            gameIdMap[target.id] = GameId("winns.container.$containerId")
        }
        gameIdsByTargetId = gameIdMap

        // Later puts overwrite earlier ones, so when two games share an alias the game processed
        // last owns it.
        val targetMap = LinkedHashMap<GameId, String>()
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
            val localName = HandheldGameFolderScanner.cleanBaseGameTitle(target.title)
                .lowercase()
                .replace(Regex("[^a-z0-9]"), "")
            if (localName.isNotBlank()) {
                // A local slug id that cannot be built as a GameId is skipped instead of failing
                // the publish.
                kotlin.runCatching {
                    targetMap[GameId("winns.game.local.$localName")] = target.id
                }
            }
        }
        containerTargets.forEach { target ->
            val containerId = target.id.removePrefix("desktop:").toIntOrNull() ?: 1
            targetMap[GameId("winns.container.$containerId")] = target.id
        }
        targetIdsByGameId = targetMap

        // Groups are filtered only in the published snapshot. Stored groups keep ids of games that
        // are missing now, and those ids reappear when the game returns.
        val allGroups = loadGroups()
        val validGameIds = allGames.mapTo(mutableSetOf()) { it.id }
        val groups = allGroups.map { group ->
            group.copy(gameIds = group.gameIds.intersect(validGameIds))
        }
        mutableSnapshot.value = GameLibrarySnapshot.Ready(games = allGames, groups = groups)
    }

    /**
     * Read-modify-write of the favorite set; called from execute under the mutex, and copied
     * before editing.
     */
    internal fun setFavorite(id: GameId, favorite: Boolean) {
        val updated = (preferences.getStringSet(LEGACY_FAVORITE_IDS_KEY, emptySet()) ?: emptySet()).toMutableSet()
        if (favorite) updated.add(id.value) else updated.remove(id.value)
        preferences.edit().putStringSet(LEGACY_FAVORITE_IDS_KEY, updated).apply()
    }

    /**
     * Any parse failure yields no groups at all. A missing gameIds array means an empty group,
     * unreadable ids are dropped, and a missing sortOrder defaults to the array position.
     */
    internal fun loadGroups(): List<LibraryGameGroup> {
        return runCatching {
            val array = JSONArray(preferences.getString(LEGACY_GROUPS_KEY, "[]"))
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

    /**
     * Replaces the whole stored group list with this one.
     */
    internal fun saveGroups(groups: List<LibraryGameGroup>) {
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
        preferences.edit().putString(LEGACY_GROUPS_KEY, array.toString()).apply()
    }

    /**
     * A missing key returns an empty map from the function itself. Non-numeric values read as 0,
     * and unparsable JSON yields an empty map.
     */
    private fun loadLastPlayedTimestamps(): Map<String, Long> {
        return runCatching {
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
        profileLabel = "$graphicsDriver ${versions.graphicsDriver} · ${dxWrapper.uppercase()} ${versions.dxWrapper} · Wine ${versions.wine}",
        lastPlayedAtEpochMillis = lastPlayedAtEpochMillis,
        updatedAtEpochMillis = modifiedAtEpochMillis,
        favorite = favorite,
        kind = if (kind == RuntimeTargetKind.DESKTOP) LibraryGameKind.CONTAINER_DESKTOP else LibraryGameKind.SHORTCUT,
        catalogIdentity = catalogIdentity,
        coverUrl = coverUrl,
    )

    /**
     * Pairs the runtime id used for grouping and favorites with the catalog identity, which is
     * null when the target is unbound.
     */
    private data class PersistedLibraryIdentity(
        val runtimeGameId: GameId,
        val catalogIdentity: LibraryGameIdentity?,
    )

    /**
     * Preference keys kept in the stored format; changing them loses existing favorites, groups
     * and play times.
     */
    private companion object {
        const val LEGACY_FAVORITE_IDS_KEY = "favorite_game_ids"
        const val LEGACY_GROUPS_KEY = "game_groups_json"
        const val LEGACY_LAST_PLAYED_KEY = "last_played_timestamps_json"
    }

    /**
     * Matches anywhere in the title or entry point. The regex is case-insensitive itself, so the
     * lowercase calls do not change the result.
     */
    private fun RuntimeTarget.isIgnoredShortcut(): Boolean =
        IGNORED_SHORTCUT_REGEX.containsMatchIn(title.lowercase()) ||
            IGNORED_SHORTCUT_REGEX.containsMatchIn(entryPoint.lowercase())

    // Higher scores favour script-extender loaders and shipping executables; tools and installers rank lower.
    private fun RuntimeTarget.scoreLauncher(): Int {
        val t = title.lowercase()
        val e = entryPoint.lowercase()
        var score = 0
        // Each block adds at most once. For example, an entry point skse64_loader.exe scores 100,
        // and game-win64-shipping.exe scores 80, because "-win64-shipping" already implies
        // "shipping" and the name does not end with "game.exe". Tool-suffix penalties also apply
        // when TOOL_SUFFIX_REGEX matches.
        if (e.contains("skse") || t.contains("skse") || e.contains("f4se") ||
            t.contains("f4se") || e.contains("obse") || t.contains("obse") ||
            e.contains("nvse") || t.contains("nvse") || e.contains("sfse") || t.contains("sfse")) {
            score += 100
        }
        if (e.contains("-win64-shipping") || e.contains("shipping")) score += 80
        if (e.endsWith("tesv.exe") || e.endsWith("skyrimse.exe") || e.endsWith("game.exe")) score += 60
        val toolMatcher = HandheldGameFolderScanner.TOOL_SUFFIX_REGEX
        if (toolMatcher.containsMatchIn(t) || toolMatcher.containsMatchIn(e)) score -= 50
        // "install" also matches "uninstall", so such titles or entry points lose 80 as well.
        if (t.contains("setup") || t.contains("install") || e.contains("setup") || e.contains("install")) score -= 80
        return score
    }
}
