/*
 * Loads every saved shortcut's path into a Compose state set.
 */
package com.caltania.winns.ui

import com.caltania.container.ContainerManager

internal class ExistingDosPathsLoader(
    private val context: android.content.Context,
    private val existingDosPaths: androidx.compose.runtime.MutableState<Set<String>>,
) {
    fun load() {
        val cm = ContainerManager(context)
        // A failure to load shortcuts leaves an empty set instead of throwing.
        val shortcuts = runCatching { cm.loadShortcuts(null) }.getOrDefault(emptyList())

        // Shortcut paths normalized to forward slashes and lower case
        val paths = shortcuts.map { s ->
            val p = s.path ?: s.getExtra("execArgs") ?: ""
            p.replace('\\', '/').lowercase()
        }.toSet()

        existingDosPaths.value = paths
    }
}
