/*
 * Lists the compression choices an archive can record: none or Zstandard.
 */
package dev.obnofen.core.backup.archive

enum class ArchiveCompression { NONE, ZSTD }
