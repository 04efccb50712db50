/*
 * Status filter for the task list: all tasks, active ones, or completed ones.
 */
package dev.obnofen.feature.backup

enum class BackupTasksFilter { ALL, ACTIVE, COMPLETED }
