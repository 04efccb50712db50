/*
 * A key or content-type lambda that ignores its item and always returns null.
 */
package dev.obnofen.core.designsystem

object HandheldSettingsNavigationItemsDefault1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
