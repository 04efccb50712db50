/*
 * Direction filter for task lists: one value per transfer direction, plus ALL.
 */
package dev.obnofen.feature.backup

/** 任务方向筛选。 */
enum class BackupTaskDirection {
    ALL,
    DOWNLOAD,
    UPLOAD,
}
