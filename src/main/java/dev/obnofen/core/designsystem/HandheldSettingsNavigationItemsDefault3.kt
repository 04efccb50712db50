/*
 * Maps a list index to a content type by applying contentType to that index's item; an
 * out-of-range index throws.
 */
package dev.obnofen.core.designsystem

class HandheldSettingsNavigationItemsDefault3(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
