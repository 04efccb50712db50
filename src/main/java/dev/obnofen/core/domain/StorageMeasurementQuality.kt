/*
 * Ranks how reliable a StorageMeasurement byte count is.
 */
package dev.obnofen.core.domain

public enum class StorageMeasurementQuality { MEASURED, ESTIMATED, PARTIAL, UNKNOWN }
