/*
 * Maps a list index to a key by applying key to that index's item.
 */
package dev.obnofen.core.designsystem

class HandheldSettingsNavigationItemsDefault2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
