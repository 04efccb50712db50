/*
 * Holds one container profile's settings for display as an immutable value; every field except id
 * and name has a default.
 */
package dev.obnofen.feature.gamecenter

/**
 * As a data class, copy() can change single settings while equality compares every field.
 */
data class GameCenterContainerProfileUi(
    val id: String,
    val name: String,
    val tier: String = "推荐",
    val wineVersion: String = "wine-10.10",
    val dxWrapper: String = "DXVK",
    val dxvkVersion: String = "2.4.1",
    val emulatorPreset: String = "Intermediate",
    val syncMode: String = "esync",
    val resolution: String = "1280×720",
    val isImported: Boolean = false,
    val deviceModel: String = "",
    val fpsBadge: String = "",
    val ratingText: String = "",
    val sourceBadge: String = "",
    val notes: String = "",
)
