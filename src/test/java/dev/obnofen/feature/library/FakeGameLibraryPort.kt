/*
 * Stands in for GameLibraryPort. It serves a snapshot the test can replace at any time, records
 * each executed command, and throws whichever failure the test has set. libraryGame() and
 * readyLibrary() build the shortcut games and Ready snapshots the library tests feed into it.
 */
package dev.obnofen.feature.library

import dev.obnofen.core.domain.GameLibraryCommand
import dev.obnofen.core.domain.GameLibraryPort
import dev.obnofen.core.domain.GameLibrarySnapshot
import dev.obnofen.core.domain.LibraryGame
import dev.obnofen.core.domain.LibraryGameGroup
import dev.obnofen.core.domain.LibraryGameKind
import dev.obnofen.core.model.GameId
import kotlinx.coroutines.flow.MutableStateFlow

/** A library port that serves a snapshot the test sets, and records the commands it receives. */
class FakeGameLibraryPort(initial: GameLibrarySnapshot) : GameLibraryPort {
    val snapshot = MutableStateFlow(initial)
    val commands = mutableListOf<GameLibraryCommand>()
    /**
     * When set, execute() throws it before recording, so a failed command never appears in
     * commands.
     */
    var commandFailure: Throwable? = null
    /**
     * When set, refresh() throws it; otherwise refresh does nothing.
     */
    var refreshFailure: Throwable? = null

    override fun observeLibrary() = snapshot

    override suspend fun execute(command: GameLibraryCommand) {
        commandFailure?.let { throw it }
        commands += command
    }

    override suspend fun refresh() {
        refreshFailure?.let { throw it }
    }
}

/**
 * The entry point is derived from the title, for example "C:\Games\Hades.exe".
 */
fun libraryGame(id: String, title: String, lastPlayed: Long? = null) = LibraryGame(
    id = GameId(id),
    title = title,
    entryPoint = "C:\\Games\\$title.exe",
    architecture = "x86_64",
    profileLabel = "默认",
    lastPlayedAtEpochMillis = lastPlayed,
    kind = LibraryGameKind.SHORTCUT,
)

fun readyLibrary(vararg games: LibraryGame, groups: List<LibraryGameGroup> = emptyList()) =
    GameLibrarySnapshot.Ready(games.toList(), groups)
