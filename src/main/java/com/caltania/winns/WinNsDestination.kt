/*
 * The closed set of screens the activity can show. Every destination is a singleton except
 * GameDetail, which carries the GameId to open, so two GameDetail values are equal only when their
 * ids match; this equality matters wherever a destination is used as a key.
 */
package com.caltania.winns

import dev.obnofen.core.model.GameId

internal sealed interface WinNsDestination {
    public data object Home : WinNsDestination
    public data object Library : WinNsDestination
    public data object ImportGame : WinNsDestination
    public data class GameDetail(val gameId: GameId) : WinNsDestination
    public data object Containers : WinNsDestination
    public data object Captures : WinNsDestination
    public data object Controllers : WinNsDestination
    public data object Backup : WinNsDestination
    public data object GameCenter : WinNsDestination
    public data object Membership : WinNsDestination
    public data object Settings : WinNsDestination
}
