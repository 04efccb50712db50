package com.caltania.winns.library

import android.content.Context
import com.caltania.winns.runtime.RuntimeEngine
import com.caltania.winns.runtime.RuntimeTarget
import com.caltania.winns.runtime.CaltaniaGameContainerBindingPort
import com.caltania.winns.runtime.CaltaniaGameContainerProvisioner
import com.caltania.winns.runtime.CaltaniaShortcutGameIdentityMigrator
import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.LibraryGameGroup
import dev.obnofen.core.domain.catalog.CatalogRepository
import dev.obnofen.core.domain.catalog.CatalogRunProfileRepository
import dev.obnofen.core.model.GameGroupId
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CaltaniaGameLibraryPort(
    context: Context,
    private val runtimeEngine: RuntimeEngine,
    private val catalog: CatalogRepository,
) : GameLibraryPort {
    /**
     * The application context keeps a long-lived port from holding an Activity.
     */
    private val preferences = context.applicationContext.getSharedPreferences(
        "winns-game-library",
        Context.MODE_PRIVATE,
    )
    /**
     * Stays Loading until the first refresh or command publishes.
     */
    private val mutableSnapshot = MutableStateFlow<GameLibrarySnapshot>(GameLibrarySnapshot.Loading)
    /**
     * Serializes refresh and every command, so each load-modify-save of the group preferences
     * can't lose another's write.
     */
    private val mutationMutex = Mutex()
    private val identityMigrator = CaltaniaShortcutGameIdentityMigrator(context.applicationContext)
    internal val containerBindings = CaltaniaGameContainerBindingPort(context.applicationContext)
    /**
     * Null when the catalog does not also implement CatalogRunProfileRepository.
     */
    private val runProfiles = catalog as? CatalogRunProfileRepository
    private val appContext = context.applicationContext
    private val provisioner = CaltaniaGameContainerProvisioner(appContext)
    /**
     * These maps are replaced whole rather than mutated, so lock-free readers see either the old
     * or the new map.
     */
    @Volatile private var targetIdsByGameId: Map<GameId, String> = emptyMap()
    @Volatile private var gameIdsByTargetId: Map<String, GameId> = emptyMap()
    @Volatile private var auxiliaryTargetsByGameId: Map<GameId, List<RuntimeTarget>> = emptyMap()

    // Shortcuts matching this (uninstallers, installers of runtimes, readmes, web links) are not games.
    private val IGNORED_SHORTCUT_REGEX = Regex("(?i)(?:unins\\d*|uninstall|卸载|dxsetup|vcredist|dotnet|prereq|redist|readme|\\bhelp\\b|\\.url$|\\.website$)")

    /**
     * Reads without the mutex and returns an empty list for unknown ids.
     */
    fun auxiliaryTargets_H1R805U(gameId: String): List<RuntimeTarget> =
        auxiliaryTargetsByGameId[GameId(gameId)] ?: emptyList()

    override fun observeLibrary(): Flow<GameLibrarySnapshot> = mutableSnapshot.asStateFlow()

    override suspend fun refresh(): Unit = mutationMutex.withLock {
        publishRuntimeSnapshot()
    }

    override suspend fun execute(command: GameLibraryCommand): Unit = mutationMutex.withLock {
        when (command) {
            is GameLibraryCommand.SetFavorite -> setFavorite_6mf9LLw(command.gameId_QoOIaOM, command.favorite)
            is GameLibraryCommand.CreateGroup -> saveGroups(loadGroups() + command.group)
            is GameLibraryCommand.RenameGroup -> saveGroups(loadGroups().map { group ->
                if (group.id_Nz8qHrs == command.groupId_Nz8qHrs) group.copy(name = command.name) else group
            })
            is GameLibraryCommand.DeleteGroup -> saveGroups(loadGroups().filterNot { it.id_Nz8qHrs == command.groupId_Nz8qHrs })
            is GameLibraryCommand.SetGroupMembership -> saveGroups(loadGroups().map { group ->
                if (group.id_Nz8qHrs != command.groupId_Nz8qHrs) group else {
                    val id = GameId(command.gameId_QoOIaOM)
                    group.copy(gameIds = if (command.included) group.gameIds + id else group.gameIds - id)
                }
            })
            is GameLibraryCommand.ReorderGroups -> {
                val all = loadGroups()
                val byId = all.associateBy { GameGroupId(it.id_Nz8qHrs) }
                // Positions come from the index in command.groupIds. Groups not listed keep their
                // relative order and follow them: for groups A, B, C and the list [C, A], C gets
                // 0, A gets 1 and B gets 2.
                val ordered = command.groupIds.mapIndexedNotNull { index, id -> byId[id]?.copy(sortOrder = index) }
                saveGroups(ordered + byId.values.filterNot { GameGroupId(it.id_Nz8qHrs) in command.groupIds }
                    .mapIndexed { index, group -> group.copy(sortOrder = ordered.size + index) })
            }
        }
        // Republished after every command so observers see the new favorites and groups.
        publishRuntimeSnapshot()
    }

    private companion object
}
