/*
 * Holds the title, message, button labels, detail lines and status fields for a storage-cleanup
 * dialog; its defaults suit a general cache cleanup.
 */
package dev.obnofen.feature.settings

data class StorageCleanupDialogState(
    val title: String,
    val message: String,
    val confirmLabel: String = "清理缓存",
    val dismissLabel: String = "稍后",
    val details: List<String> = emptyList(),
    val busy: Boolean = false,
    val errorMessage: String? = null,
    val statusMessage: String? = null,
    val canConfirm: Boolean = true,
    val installerPrompt: Boolean = false
)
