/*
 * Describes one manifest entry and rejects sizes above 2^50, paths longer than 1024 characters,
 * and paths that RULE_NAMESPACE_PATH does not match.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.PortableRelativePath
import dev.obnofen.core.backup.Sha256Digest

public data class SaveManifestFile(
  public val relativePath: PortableRelativePath,
  public val kind: SaveManifestEntryKind,
  public val sizeBytes: Long,
  public val sha256: Sha256Digest,
) {
  init {
    require(sizeBytes in 0..1_125_899_906_842_624L)
    // The length counts UTF-16 chars, not encoded bytes.
    require(relativePath.value.length <= 1024) { "Save file path exceeds the service protocol limit" }
    require(RULE_NAMESPACE_PATH.matches(relativePath.value)) {
      "Save file is outside a verified rule namespace"
    }
  }
}
