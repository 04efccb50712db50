/*
 * Names the per-backup remote files: the manifest and the completion marker.
 */
package dev.obnofen.core.backup.provider

enum class GameArchiveRemoteComponent {
    MANIFEST,
    COMPLETION,
}
