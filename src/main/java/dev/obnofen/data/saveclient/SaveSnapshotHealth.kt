/*
 * Health states a snapshot can report, from verified bytes to a confirmed game load.
 */
package dev.obnofen.data.saveclient

enum class SaveSnapshotHealth {
    BYTES_VERIFIED,
    PROFILE_VALID,
    GAME_LOAD_CONFIRMED,
}
