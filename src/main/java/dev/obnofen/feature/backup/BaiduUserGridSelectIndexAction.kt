/*
 * Records a grid index as the focused file in the shared state when invoked.
 */
package dev.obnofen.feature.backup

import androidx.compose.runtime.MutableState

private class BaiduUserGridSelectIndexAction(
    private val index: Int,
    private val focusedFileIndexDelegate: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        focusedFileIndexDelegate.value = index
    }
}
