/*
 * Holds dead-zone percentage presets and the allowed 0 to 35 range.
 */
package dev.obnofen.feature.controllers

private val DEAD_ZONE_PRESETS = listOf(0, 5, 8, 12, 15, 20, 25, 30, 35)

internal val DEAD_ZONE_PERCENT_RANGE = 0..35
