/*
 * Merges a runtime snapshot into the prior home state and clears loading; the launching target and
 * status message stay as they were.
 */
package com.caltania.winns.home

import com.caltania.winns.runtime.RuntimeSnapshot

fun RuntimeSnapshot.toHomeState(previous: WinNsHomeUiState): WinNsHomeUiState {
  // Focus is kept only if its id is still among the snapshot targets; otherwise the first target
  // is used, or null when the list is empty.
  val focusedTargetId =
      previous.focusedTargetId?.takeIf { focused -> targets.any { it.id == focused } }
  return previous.copy(
      loading = false,
      runtimeReady = ready,
      wineVersion = wineVersion,
      targets = targets,
      focusedTargetId = focusedTargetId ?: targets.firstOrNull()?.id,
      launchingTargetId = previous.launchingTargetId,
      statusMessage = previous.statusMessage,
  )
}
