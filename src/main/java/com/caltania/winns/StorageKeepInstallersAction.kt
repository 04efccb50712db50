/*
 * Zero-argument callback that calls keepInstallers on the storage attention view model.
 */
package com.caltania.winns

import com.caltania.winns.storage.StorageAttentionViewModel

internal class StorageKeepInstallersAction(
    private val viewModel: StorageAttentionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.keepInstallers()
    }
}
