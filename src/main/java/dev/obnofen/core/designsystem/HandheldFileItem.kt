package dev.obnofen.core.designsystem

/**
 * relativePath drives focus memory, open-menu state and test tag; keep it unique.
 */
data class HandheldFileItem(
    val relativePath: String,
    val fileName: String,
    val description: String,
    val isDirectory: Boolean,
    val actions: List<HandheldUtilityAction>,
)
