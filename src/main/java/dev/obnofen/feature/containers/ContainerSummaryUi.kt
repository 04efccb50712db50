/*
 * Immutable value with one container's id, name, settings as display strings and shortcut count.
 */
package dev.obnofen.feature.containers

data class ContainerSummaryUi(
    val id: Int,
    val name: String,
    val runtimeFamily: String,
    val wineVersion: String,
    val screenSize: String,
    val graphicsDriver: String,
    val dxWrapper: String,
    val audioDriver: String,
    val shortcutCount: Int,
)
