/*
 * Holds a width and height pair; construction throws unless both are positive.
 */
package dev.obnofen.core.domain.catalog

data class RunProfileResolution(val width: Int, val height: Int) {
    init {
        require(width > 0)
        require(height > 0)
    }
}
