/*
 * Kinds of content a capture group can bundle, stored sorted by name.
 */
package dev.obnofen.core.backup.save

enum class SaveCaptureComponent {
    FILE_TREE, REGISTRY_EXPORT, DATABASE_SIDECARS
}
