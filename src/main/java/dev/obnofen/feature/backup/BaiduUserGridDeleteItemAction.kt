/*
 * Wraps a delete request for one file item as a no-argument callback bound to that item.
 */
package dev.obnofen.feature.backup

import dev.obnofen.core.backup.provider.BaiduUserFileItem

private class BaiduUserGridDeleteItemAction(
    private val onRequestDelete: (BaiduUserFileItem) -> Unit,
    private val item: BaiduUserFileItem,
) : () -> Unit {
    override fun invoke() = onRequestDelete(item)
}
