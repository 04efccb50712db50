/*
 * Lists the two cloud library tabs: uploaded games and Baidu files.
 */
package dev.obnofen.feature.backup

enum class CloudLibraryTab {
    UPLOADED_GAMES,
    BAIDU_FILES
}
