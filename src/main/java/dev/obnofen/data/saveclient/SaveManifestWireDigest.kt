/*
 * Encodes a save manifest as canonical JSON bytes and digests them with Sha256Digest.ofBytes.
 * Files are sorted by relative path and keys are written alphabetically, so the same set of files
 * yields the same bytes whatever the input order. Strings pass through a small escaper that
 * rejects unpaired surrogates, and only schema version 1 is accepted.
 */
package dev.obnofen.data.saveclient

import dev.obnofen.core.backup.Sha256Digest

public fun saveManifestWireDigest(schemaVersion: Int, files: Collection<SaveManifestFile>): Sha256Digest =
  Sha256Digest.ofBytes(canonicalSaveManifestWireBytes(schemaVersion, files))

public fun canonicalSaveManifestWireBytes(schemaVersion: Int, files: Collection<SaveManifestFile>): ByteArray {
  require(schemaVersion == 1)
  // sortedBy is stable, so entries with the same path keep their input order.
  val canonicalFiles = files.sortedBy { it.relativePath.value }
  // Object keys are written in sorted order so the bytes are stable.
  val json = buildString {
    append("{\"files\":[")
    canonicalFiles.forEachIndexed { index, file ->
      if (index > 0) append(',')
      append("{\"kind\":")
      appendCanonicalJsonString(file.kind.name)
      append(",\"relativePath\":")
      appendCanonicalJsonString(file.relativePath.value)
      append(",\"sha256\":")
      appendCanonicalJsonString(file.sha256.value)
      append(",\"sizeBytes\":")
      append(file.sizeBytes)
      append('}')
    }
    append("],\"schemaVersion\":")
    append(schemaVersion)
    append('}')
  }
  return json.toByteArray(Charsets.UTF_8)
}

private fun StringBuilder.appendCanonicalJsonString(value: String) {
  require(!value.hasUnpairedSurrogate()) { "Canonical JSON rejects invalid Unicode" }
  append('"')
  value.forEach { character ->
    when (character) {
      '\\' -> append("\\\\")
      '"' -> append("\\\"")
      '\b' -> append("\\b")
      '\u000C' -> append("\\f")
      '\n' -> append("\\n")
      '\r' -> append("\\r")
      '\t' -> append("\\t")
      else -> if (character < ' ') {
        append("\\u")
        append(character.code.toString(16).padStart(4, '0'))
      } else {
        append(character)
      }
    }
  }
  append('"')
}

private fun String.hasUnpairedSurrogate(): Boolean {
  var index = 0
  while (index < length) {
    val current = get(index)
    when {
      current.isHighSurrogate() ->
        if (index + 1 < length && get(index + 1).isLowSurrogate()) {
          index += 2
        } else {
          return true
        }

      // A low surrogate reached here has no high surrogate before it.
      current.isLowSurrogate() -> return true
      else -> index += 1
    }
  }
  return false
}
