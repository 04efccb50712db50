/*
 * A tag read by readHtmlTag: its lowercased name, closing and self-closing flags, and the index of
 * its final '>'.
 */
package dev.obnofen.feature.gamecenter

internal data class HtmlTag(
    val name: String,
    val isClosing: Boolean,
    val isSelfClosing: Boolean,
    val endIndex: Int,
)
