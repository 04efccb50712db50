package dev.obnofen.data.transfer

/** Local disk space state for a materialization target volume. */
data class GameArchiveMaterializationSpaceBudget(
    val volumeId: String,
    val availableBytes: Long,
    val remainingOutputBytes: Long,
    val reserveBytes: Long,
) {
    init {
        // Blank volume ids are rejected; zero is allowed for every byte figure.
        require(volumeId.isNotBlank())
        require(availableBytes >= 0 && remainingOutputBytes >= 0 && reserveBytes >= 0)
    }
}
