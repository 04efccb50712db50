package dev.obnofen.feature.home

import dev.obnofen.core.model.GameId
import dev.obnofen.input.controller.FocusId

/**
 * Fixed ids sit under home/system/ or home/software/, and the prefix marks which group each
 * belongs to.
 */
object HomeFocusIds {
    val AllGames: FocusId = FocusId("home/system/all-games")
    val GameCenter: FocusId = FocusId("home/system/game-center")
    val CloudLibrary: FocusId = FocusId("home/system/cloud-library")
    private val Import: FocusId = FocusId("home/system/import")
    val Controllers: FocusId = FocusId("home/system/controllers")
    val Captures: FocusId = FocusId("home/system/captures")
    val Settings: FocusId = FocusId("home/system/settings")
    val Exit: FocusId = FocusId("home/system/exit")
    val EmptyImport: FocusId = FocusId("home/software/import")
    val EmptyGameCenter: FocusId = FocusId("home/software/empty-game-center")
    val ShelfAllGames: FocusId = FocusId("home/software/shelf-all-games")
    val ShelfGameCenter: FocusId = FocusId("home/software/shelf-game-center")
    val ShelfImport: FocusId = FocusId("home/software/shelf-import")
    val LibraryAttention: FocusId = FocusId("home/software/library-attention")
    /**
     * Game ids share the home/software/ prefix with the fixed software ids. A game whose value is
     * "import" therefore yields the same id as EmptyImport.
     */
    fun game(gameId: GameId): FocusId = FocusId("home/software/${gameId.value}")
}
