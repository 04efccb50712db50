/*
 * Wraps the blocking inventory read in a suspend function.
 */
package com.caltania.winns.container

import dev.obnofen.feature.containers.ContainerSummaryUi

internal suspend fun CaltaniaContainerInventory.readContainerInventory(): List<ContainerSummaryUi> = read()
