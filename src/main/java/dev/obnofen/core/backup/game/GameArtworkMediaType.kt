/*
 * Supported artwork image formats, each paired with its file extension.
 */
package dev.obnofen.core.backup.game

enum class GameArtworkMediaType(val fileExtension: String) {
    JPEG("jpg"),
    PNG("png"),
    WEBP("webp")
}
