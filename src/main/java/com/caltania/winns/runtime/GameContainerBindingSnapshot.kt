/*
 * Shows the current container binding and the options offered, with the current container id kept
 * private.
 */
package com.caltania.winns.runtime

data class GameContainerBindingSnapshot(
    private val currentContainerId: Int?,
    val currentContainerLabel: String?,
    val options: List<GameContainerBindingOption>,
    val notice: String?,
)
