package dev.obnofen.feature.settings

/**
 * canConfirm defaults to true, so a blocked dialog must pass false explicitly.
 */
data class StorageCleanupDialogState(
    val title: String,
    val message: String,
    val primaryLabel: String = "清理缓存",
    val secondaryLabel: String = "稍后",
    val details: List<String> = emptyList(),
    val busy: Boolean = false,
    val error: String? = null,
    val canConfirm: Boolean = true,
    val showKeep: Boolean = false
)
