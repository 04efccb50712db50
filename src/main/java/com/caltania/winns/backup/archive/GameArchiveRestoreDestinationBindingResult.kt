package com.caltania.winns.backup.archive

/** Result of binding a destination selection on this device. */
internal sealed interface GameArchiveRestoreDestinationBindingResult {
    /**
     * Only Bound carries a binding; SelectionRequired and Rejected carry no data.
     */
    data class Bound(
        val binding: GameArchiveRestoreDestinationBinding,
    ) : GameArchiveRestoreDestinationBindingResult

    data object SelectionRequired : GameArchiveRestoreDestinationBindingResult

    data object Rejected : GameArchiveRestoreDestinationBindingResult
}
