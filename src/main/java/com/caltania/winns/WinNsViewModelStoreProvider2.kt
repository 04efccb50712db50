/*
 * Returns the activity's viewModelStore, read each time the function is invoked rather than once
 * at construction.
 */
package com.caltania.winns

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

private class WinNsViewModelStoreProvider2(
    private val activity: ComponentActivity,
) : () -> ViewModelStore {
    override fun invoke(): ViewModelStore = activity.viewModelStore
}
