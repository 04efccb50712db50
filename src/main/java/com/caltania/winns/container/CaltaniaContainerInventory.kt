/*
 * Builds one summary per container known to ContainerManager, sorted by id, each carrying the
 * container's settings and a shortcut count. All shortcuts are loaded once and tallied per
 * container id, and each container then looks up its tally. A new ContainerManager is created on
 * every call, so each read reflects the data at that moment.
 */
package com.caltania.winns.container

import android.content.Context

import com.caltania.container.Container
import com.caltania.container.ContainerManager

import dev.obnofen.feature.containers.ContainerSummaryUi

/**
 * Reads existing containers through Caltania's own ContainerManager and
 * summarises each one with its count of non-directory shortcuts.
 */
class CaltaniaContainerInventory(context: Context) {
    /**
     * Only the application context is kept, so no Activity reference is held by this object.
     */
    private val appContext = context.applicationContext

    fun read(): List<ContainerSummaryUi> {
        val manager = ContainerManager(appContext)
        // Directory entries are dropped before counting. For example, two shortcut files and one
        // directory for container 1 give a count of 2.
        val countsById = manager.loadShortcuts(null)
            .filterNot { it.file.isDirectory }
            .groupingBy { it.container.id }
            .eachCount()
        // A container with no shortcuts has no map entry, so its count falls back to 0.
        return manager.getContainers()
            .sortedBy(Container::id)
            .map { container ->
                ContainerSummaryUi(
                    id = container.id,
                    name = container.name,
                    runtimeFamily = container.runtimeFamily,
                    wineVersion = container.wineVersion,
                    screenSize = container.screenSize,
                    graphicsDriver = container.graphicsDriver,
                    dxWrapper = container.dxWrapper,
                    audioDriver = container.audioDriver,
                    shortcutCount = countsById[container.id] ?: 0,
                )
            }
    }
}
