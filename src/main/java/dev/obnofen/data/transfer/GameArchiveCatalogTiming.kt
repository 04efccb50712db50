package dev.obnofen.data.transfer

/** Structural timing only: it excludes manifest names, game/provider IDs, paths and file bytes. */
data class GameArchiveCatalogTiming(
    val stage: GameArchiveCatalogStage,
    val elapsedMillis: Long,
    val itemCount: Int,
)
