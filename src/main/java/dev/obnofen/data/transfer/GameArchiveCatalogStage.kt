/*
 * Labels catalog work as either discovery or card reading, as stored in timing records.
 */
package dev.obnofen.data.transfer

enum class GameArchiveCatalogStage {
    DISCOVERY,
    CARD_READ,
}
