/*
 * A string identifier for an artifact that must not be blank, checked at construction.
 */
package dev.obnofen.core.model

@JvmInline
value class ArtifactId(val value: String) {
    init { require(value.isNotBlank()) }
}
