package dev.obnofen.core.domain

import kotlinx.coroutines.flow.Flow

/**
 * Changes go through execute as commands; reads come from observeLibrary.
 */
interface GameLibraryPort {
    fun observeLibrary(): Flow<GameLibrarySnapshot>
    suspend fun execute(command: GameLibraryCommand)
    suspend fun refresh()
}
