/*
 * Describes one container offered for binding, with its runtime, selection and enabled flags, plus
 * an optional reason and notice.
 */
package com.caltania.winns.runtime

data class GameContainerBindingOption(
    val containerId: Int,
    val containerName: String,
    val targetId: String?,
    val runtimeFamily: String,
    val wineVersion: String,
    val selected: Boolean,
    val enabled: Boolean,
    val createsShortcut: Boolean,
    val unavailableReason: String?,
    val saveNotice: String?,
)
