/*
 * Flags for which vault operations are available, plus storage provider and status labels;
 * requireWireLabel checks each label at construction.
 */
package dev.obnofen.data.saveclient

data class SaveCapabilities(
  val createVault: Boolean,
  val upload: Boolean,
  val download: Boolean,
  val export: Boolean,
  val storageProvider: String,
  val storageStatus: String,
) {
  init {
    requireWireLabel("Storage provider", storageProvider)
    requireWireLabel("Storage status", storageStatus)
  }
}
