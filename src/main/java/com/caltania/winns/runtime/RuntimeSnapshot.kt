/*
 * Captures runtime readiness, its Wine version and the current list of targets.
 */
package com.caltania.winns.runtime

data class RuntimeSnapshot(
  val ready: Boolean,
  val wineVersion: String,
  val targets: List<RuntimeTarget>,
)
