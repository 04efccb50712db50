/*
 * Backup screen sections; entries.first() is the rail's top section.
 */
package dev.obnofen.feature.backup

enum class BackupSection {
    GAME_ARCHIVES,
    OSS_SAVES,
    TASKS,
    CLOUD_SETTINGS,
}
