/*
 * Kinds of manifest entry; each name is written verbatim into the canonical manifest JSON.
 */
package dev.obnofen.data.saveclient

public enum class SaveManifestEntryKind {
  FILE,
  REGISTRY,
}
