/*
 * Zero-argument callback that calls confirm on the storage attention view model.
 */
package com.caltania.winns

import com.caltania.winns.storage.StorageAttentionViewModel

internal class StorageConfirmAction(private val viewModel: StorageAttentionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.confirm()
    }
}
