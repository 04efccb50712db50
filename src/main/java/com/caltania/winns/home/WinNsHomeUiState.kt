/*
 * Immutable snapshot of the home screen whose defaults describe the first render: loading is true
 * and there are no targets, no focus, no launch and no messages.
 */
package com.caltania.winns.home

import com.caltania.winns.runtime.RuntimeTarget

data class WinNsHomeUiState(
    val loading: Boolean = true,
    val runtimeReady: Boolean = false,
    val wineVersion: String = "",
    val targets: List<RuntimeTarget> = emptyList(),
    val focusedTargetId: String? = null,
    val creatingTarget: Boolean = false,
    val launchingTargetId: String? = null,
    val statusMessage: String? = null,
    val error: String? = null,
)
