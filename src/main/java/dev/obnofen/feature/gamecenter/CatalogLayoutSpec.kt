/*
 * Describes a catalog grid by columns and rows; page size is their product.
 */
package dev.obnofen.feature.gamecenter

internal data class CatalogLayoutSpec(
    val columns: Int,
    private val rows: Int
) {
    val pageSize: Int get() = columns * rows
}
