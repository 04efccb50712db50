/*
 * Holds the focus identifiers for the home screen as path-like strings: system entries under
 * home/system/ and software-shelf entries under home/software/. Fixed ids are built once as object
 * properties, while per-game ids are built on each call from the game's value.
 */
package dev.obnofen.feature.home

import dev.obnofen.core.model.GameId
import dev.obnofen.input.controller.FocusId

object HomeFocusIds {
    val allGames: FocusId = FocusId("home/system/all-games")
    val gameCenter: FocusId = FocusId("home/system/game-center")
    val cloudLibrary: FocusId = FocusId("home/system/cloud-library")
    private val Import: FocusId = FocusId("home/system/import")
    val controllers: FocusId = FocusId("home/system/controllers")
    val captures: FocusId = FocusId("home/system/captures")
    val settings: FocusId = FocusId("home/system/settings")
    val exit: FocusId = FocusId("home/system/exit")
    /**
     * The import and game-center entries each have separate ids for the empty state and for the
     * shelf, so the two places are never confused.
     */
    val emptyImport: FocusId = FocusId("home/software/import")
    val emptyGameCenter: FocusId = FocusId("home/software/empty-game-center")
    val shelfAllGames: FocusId = FocusId("home/software/shelf-all-games")
    val shelfGameCenter: FocusId = FocusId("home/software/shelf-game-center")
    val shelfImport: FocusId = FocusId("home/software/shelf-import")
    val libraryAttention: FocusId = FocusId("home/software/library-attention")
    /**
     * Game ids share the home/software/ prefix with the fixed software ids. A game whose value is
     * "import" therefore yields the same id as emptyImport.
     */
    fun game(gameId: GameId): FocusId = FocusId("home/software/${gameId.value}")
}
