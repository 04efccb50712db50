/*
 * Zero-argument callback that calls dismiss on the storage attention view model.
 */
package com.caltania.winns

import com.caltania.winns.storage.StorageAttentionViewModel

internal class StorageDismissAction(private val viewModel: StorageAttentionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismiss()
    }
}
