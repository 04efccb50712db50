package dev.obnofen.core.designsystem

/**
 * key drives focus memory, open-menu state and test tag; keep it unique.
 */
data class HandheldFileItem(
    val key: String,
    val name: String,
    val detail: String,
    val directory: Boolean,
    val actions: List<HandheldUtilityAction>,
)
