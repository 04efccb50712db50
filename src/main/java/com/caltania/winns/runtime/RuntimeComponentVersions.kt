/*
 * Groups the version strings of a target's runtime components; fex may be null.
 */
package com.caltania.winns.runtime

data class RuntimeComponentVersions(
  val wine: String,
  val box64: String,
  val graphicsDriver: String,
  val dxWrapper: String,
  private val vkd3d: String,
  private val fex: String?,
)
