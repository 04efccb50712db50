/*
 * Three-way evidence answer: supported, unsupported, or not known.
 */
package dev.obnofen.core.domain.catalog

enum class EvidenceState {
    SUPPORTED,
    UNSUPPORTED,
    UNKNOWN,
}
