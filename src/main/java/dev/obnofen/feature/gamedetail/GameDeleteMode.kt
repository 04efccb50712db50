/*
 * Lists the three outcomes a delete confirmation can carry through ConfirmDelete.
 */
package dev.obnofen.feature.gamedetail

enum class GameDeleteMode {
    REMOVE_FROM_LIBRARY,
    DELETE_FROM_DEVICE,
    MIGRATE_TO_CLOUD,
}
