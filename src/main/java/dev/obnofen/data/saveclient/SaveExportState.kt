/*
 * Defines the export states, of which READY is the only one.
 */
package dev.obnofen.data.saveclient

public enum class SaveExportState {
  READY
}
