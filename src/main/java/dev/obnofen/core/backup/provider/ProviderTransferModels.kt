/*
 * Checks that a part list is non-empty and numbered 0, 1, 2 and so on in list order.
 */
package dev.obnofen.core.backup.provider

internal fun requireCanonicalParts(parts: List<ArchivePartDescriptor>) {
    require(parts.isNotEmpty()) { "A multipart object must contain at least one part" }
    // Each part number must equal its index, so [0, 2] and [1, 0] both fail.
    require(parts.map(ArchivePartDescriptor::partNumber) == parts.indices.toList()) {
        "Archive parts must be contiguous and canonically ordered from zero"
    }
}
