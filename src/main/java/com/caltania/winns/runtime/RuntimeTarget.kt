/*
 * Describes one game or desktop target; its id feeds runtimeTargetGameId through toGameId to
 * derive the target's GameId.
 */
package com.caltania.winns.runtime

data class RuntimeTarget(
  val id: String,
  val kind: RuntimeTargetKind,
  val title: String,
  val entryPoint: String,
  val modifiedAtEpochMillis: Long,
  val coverUrl: String,
  val screenSize: String,
  val graphicsDriver: String,
  val dxWrapper: String,
  val box64Preset: String,
  private val runtimeFamily: String,
  val versions: RuntimeComponentVersions,
)
