/*
 * Separates capture artifacts from diagnostic report artifacts.
 */
package dev.obnofen.core.model

enum class ArtifactKind {
    CAPTURE,
    DIAGNOSTIC_REPORT
}
