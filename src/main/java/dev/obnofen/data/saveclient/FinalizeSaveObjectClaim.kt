package dev.obnofen.data.saveclient

/**
 * Pairs a reservation with the staging version the object store gave its upload.
 */
data class FinalizeSaveObjectClaim(
    val reservationId: SaveObjectReservationId,
    val stagingVersionId: OpaqueStagingVersionId,
)
