package dev.obnofen.feature.captures

import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** ViewModel store owner scoped to the support report route. */
internal class SupportReportRouteOwner : ViewModelStoreOwner {
    /**
     * Lives as long as this owner; cleared by SupportReportRouteDisposable.
     */
    override val viewModelStore: ViewModelStore = ViewModelStore()
}
