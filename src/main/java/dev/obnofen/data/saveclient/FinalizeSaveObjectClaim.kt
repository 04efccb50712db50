package dev.obnofen.data.saveclient

/**
 * Pairs a reservation with a staging version; only this class can call the constructor.
 */
data class FinalizeSaveObjectClaim private constructor(
    val reservationId: SaveObjectReservationId,
    val stagingVersionId: OpaqueStagingVersionId,
)
