package com.caltania.winns.backup.archive

/** Destination options available on the current device. */
internal sealed interface GameArchiveRestoreDestinationOptionsResult {
    /**
     * The list may be empty, which is distinct from Unavailable.
     */
    data class Loaded(
        val options: List<GameArchiveRestoreDestinationOption>,
    ) : GameArchiveRestoreDestinationOptionsResult

    data object Unavailable : GameArchiveRestoreDestinationOptionsResult
}
